/*
 * Checks the three subscription offer card views. It covers the texts and labels each card shows
 * for a SKU through setFromSku, setFromEmailSku and clear, plus the click callback, the selection
 * colour, and how layout attributes reach their properties. SKU details come from
 * BillingService.querySkuDetails for both the subscription and in-app types. They are collected
 * into a map keyed by SKU when each test instance is built.
 */
package com.veldaren.rocketl.iap

import android.view.View
import android.widget.FrameLayout
import com.android.vending.billing.BillingService
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.view.DiscountIapSubscriptionOfferView
import com.veldaren.rocketl.iap.view.RectangleIapSubscriptionOfferView
import com.veldaren.rocketl.iap.view.SquareIapSubscriptionOfferView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IapOfferCardsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The map is read straight away by monthly and yearly below. So querySkuDetails must call back
     * before it returns, or getValue throws for a missing SKU.
     */
    private val skus = HashMap<String, AugmentedSkuDetails>().apply {
        for (type in listOf(BillingService.TYPE_SUBS, BillingService.TYPE_INAPP)) {
            BillingService.querySkuDetails(type) { all -> all.map(::AugmentedSkuDetails).forEach { put(it.sku, it) } }
        }
    }
    private val monthly = skus.getValue("monthly_messenger_iap_premium")
    private val yearly = skus.getValue("yearly_messenger_iap_premium")

    @Test
    fun cardsShowTheSkuAndItsSelection() {
        val square = SquareIapSubscriptionOfferView(app)
        // For the yearly SKU, the square card shows $29.99 with a struck-through old price of 12
        // months at $4.99/month and both best labels. For monthly, it shows $4.99/month and drops
        // the strikethrough and the best-value label.
        square.setFromSku(yearly)
        assertEquals("Yearly", square.binding.offerLength.text.toString())
        assertEquals("$29.99", square.price)
        assertEquals("12 months: $4.99/month", square.oldPrice)
        assertTrue(square.oldPriceStrikethroughEnabled && square.bestOfferLabelVisible && square.bestValueLabelVisible)
        square.setFromSku(monthly)
        assertEquals("$4.99/month", square.price)
        assertFalse(square.oldPriceStrikethroughEnabled || square.bestValueLabelVisible)
        // setFromEmailSku shows the plain yearly price and also marks the card selected.
        square.setFromEmailSku(yearly)
        assertEquals("$29.99", square.price)
        assertTrue(square.offerSelected)

        val rectangle = RectangleIapSubscriptionOfferView(app)
        // The rectangle card puts a word before the lifetime and monthly prices, and shows the
        // yearly one as billed annually per year.
        rectangle.setFromSku(skus.getValue("iap_messenger_home_lifetime"))
        assertEquals("Lifetime $49.99", rectangle.price)
        rectangle.setFromSku(yearly)
        assertEquals("Billed annually $29.99/year", rectangle.price)
        rectangle.setFromEmailSku(monthly)
        assertEquals("Monthly $4.99", rectangle.price)

        val discount = DiscountIapSubscriptionOfferView(app)
        // The discount card hides its old price for monthly. For yearly, it uses the old-price
        // slot for the offer text.
        discount.setFromSku(monthly)
        assertEquals("Monthly $4.99", discount.price)
        assertEquals(View.GONE, discount.binding.oldPrice.visibility)
        discount.setFromSku(yearly)
        assertEquals("Billed annually $29.99/year", discount.price)
        assertEquals("Special premium offer", discount.oldPrice)
        // clear empties the price and hides the best-offer label.
        discount.clear()
        assertEquals("", discount.price)
        assertFalse(discount.bestOfferLabelVisible)

        var clicked: AugmentedSkuDetails? = null
        // Clicking the root reports the last SKU set on the card, monthly from setFromEmailSku.
        // After clear, the click reports nothing.
        rectangle.onSkuClicked = { clicked = it }
        rectangle.binding.root.performClick()
        assertSame(monthly, clicked)
        // The selected border colour tints the dot once the card is selected.
        rectangle.selectedBorderColor = 0xFF00FF00.toInt()
        rectangle.offerSelected = true
        assertEquals(0xFF00FF00.toInt(), rectangle.binding.offerDot.backgroundTintList!!.defaultColor)
        rectangle.clear()
        clicked = null
        rectangle.binding.root.performClick()
        assertEquals(null, clicked)
    }

    @Test
    fun layoutAttributesReachTheirNamedProperties() {
        // Attribute values are given as strings and parsed by each view's constructor; for
        // example, the colour #FF123456 is read back as 0xFF123456.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.price, "9 a month")
            .addAttribute(R.attr.oldPrice, "12 a month")
            .addAttribute(R.attr.oldPriceEnabled, "true")
            .addAttribute(R.attr.offerLength, "Monthly")
            .addAttribute(R.attr.dotEnabled, "true")
            .addAttribute(R.attr.selected, "true")
            .addAttribute(R.attr.selectedBackgroundColor, "#FF123456")
            .addAttribute(R.attr.isAdFree, "true")
            .build()
        val rectangle = RectangleIapSubscriptionOfferView(app, attrs)
        assertEquals("9 a month", rectangle.price)
        assertEquals("12 a month", rectangle.oldPrice)
        assertTrue(rectangle.oldPriceEnabled && rectangle.dotEnabled && rectangle.offerSelected)
        // isAdFree set to true makes the best-deal text read AD FREE.
        assertEquals("AD FREE", rectangle.binding.bestDealText.text.toString())
        val square = SquareIapSubscriptionOfferView(app, attrs)
        assertEquals("Monthly", square.offerLength)
        assertEquals(0xFF123456.toInt(), square.selectedBackgroundColor)
        assertTrue(square.offerSelected)
        val discount = DiscountIapSubscriptionOfferView(app, attrs)
        assertTrue(discount.dotEnabled && discount.offerSelected)
        // The discount card's binding root is a FrameLayout.
        assertEquals(FrameLayout::class.java, discount.binding.root.javaClass)
    }
}
