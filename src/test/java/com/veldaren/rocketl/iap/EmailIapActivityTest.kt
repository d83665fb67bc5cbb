/*
 * Tests EmailIapActivity, which hosts EmailIapPremiumFragment under the tag
 * EmailPremiumIapFragment. The activity maps its event_source extra to an IAPOrigin and an ad
 * Placement. The first test also checks the two subscription cards, moving the selection between
 * them, a failed purchase and the close button. The second shows that an unrecognized source
 * leaves the origin UNKNOWN and the placement EMAIL_NAV.
 */
package com.veldaren.rocketl.iap

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.iap.view.SquareIapSubscriptionOfferView
import com.veldaren.rocketl.iap.walkthrough.EmailIapActivity
import com.veldaren.rocketl.iap.walkthrough.EmailIapPremiumFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmailIapActivityTest {
    /**
     * A null eventSource leaves the extra out of the intent entirely.
     */
    private fun open(eventSource: String?): EmailIapActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EmailIapActivity::class.java)
        eventSource?.let { intent.putExtra("event_source", it) }
        return Robolectric.buildActivity(EmailIapActivity::class.java, intent).setup().get()
    }

    @Test
    fun opensTheEmailOfferForItsOriginAndFinishesWhenClosed() {
        // The origin's enum name is passed as the extra; REMINDER maps to the REMINDER_TAB
        // placement.
        val activity = open(IAPOrigin.REMINDER.name)
        val fragment = activity.supportFragmentManager.findFragmentByTag("EmailPremiumIapFragment") as EmailIapPremiumFragment
        assertEquals(IAPOrigin.REMINDER, fragment.origin)
        assertEquals(Placement.REMINDER_TAB, fragment.placement)

        val offers = activity.findViewById<LinearLayout>(R.id.iapOffers)
        val cards = (0 until offers.childCount).map { offers.getChildAt(it) as SquareIapSubscriptionOfferView }
        assertEquals(listOf("$4.99", "$29.99"), cards.map { it.price })
        // The yearly card, listed second, starts selected. Clicking the monthly card's root card
        // moves the selection there and sets selectedSku.
        assertEquals(listOf(false, true), cards.map { it.offerSelected })
        cards[0].binding.rootCard.performClick()
        assertEquals("monthly_messenger_iap_premium", fragment.selectedSku!!.sku)
        assertEquals(listOf(true, false), cards.map { it.offerSelected })

        activity.findViewById<TextView>(R.id.iapBuyBtn).performClick()
        // No payment succeeds here, so the status shows failure. The activity stays open until the
        // close button finishes it.
        assertEquals("The purchase was not completed.", activity.findViewById<TextView>(R.id.iapStatus).text.toString())
        assertFalse(activity.isFinishing)
        activity.findViewById<TextView>(R.id.iapCloseBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnknownEventSourceKeepsTheDefaults() {
        val fragment = open("emailnav").supportFragmentManager.findFragmentByTag("EmailPremiumIapFragment") as EmailIapPremiumFragment
        assertEquals(IAPOrigin.UNKNOWN, fragment.origin)
        assertEquals(Placement.EMAIL_NAV, fragment.placement)
    }
}
