/*
 * Renders one subscription offer as a selectable card: an inflated binding holds the price, old
 * price, strike line, offer dot and best-deal banner. The init block reads styled attributes for
 * colors, elevation and flags, then recycles both TypedArrays. setFromSku and setFromEmailSku fill
 * the texts from an AugmentedSkuDetails and keep it for the click callback. offerSelected recolors
 * the card from the color fields, so those fields must already hold their values whenever it is
 * assigned.
 */
package com.veldaren.rocketl.iap.view

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.R.styleable
import com.veldaren.rocketl.databinding.ItemIapSubscriptionDiscountBinding
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.util.Utils

import org.json.JSONObject

class DiscountIapSubscriptionOfferView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    // Inflated and attached before the init block runs, so every setter that touches binding views
    // is usable from init onward.
    val binding = ItemIapSubscriptionDiscountBinding.inflate(LayoutInflater.from(context), this, true)

    // Both arrays are recycled at the end of init and must not be read after it.
    private val styles: TypedArray =
        context.theme.obtainStyledAttributes(attrs, styleable.IapSubscriptionOfferView, defStyle, 0)

    private val rectangleStyles: TypedArray =
        context.theme.obtainStyledAttributes(attrs, styleable.RectangleIapSubscriptionOfferView, defStyle, 0)

    var defaultElevation: Float = 0F

    var selectedBackgroundColor: Int = 0

    var unselectedBackgroundColor: Int = 0

    var oldPriceTextColor: Int = 0

    var selectedBorderColor: Int = 0

    var unselectedBorderColor: Int = 0

    var offerTextColor: Int = 0

    var bestOfferBackgroundColor: Int = 0

    var selectedTextColor: Int = 0

    var emboldenUnselectedText: Boolean = false

    // Read when the click happens, so a callback assigned after construction still takes effect.
    var onSkuClicked: (AugmentedSkuDetails) -> Unit = {}

    // Applies the selected or unselected look in one pass. It reads the current color fields
    // instead of caching them, so changing a color field has no visible effect until this property
    // is assigned again.
    var offerSelected: Boolean = false
        set(value) {
            field = value
            binding.bestDealText.setTextColor(offerTextColor)
            val priceTextColor = if (value) {
                binding.rootCard.setCardBackgroundColor(selectedBackgroundColor)
                binding.rootCard.cardElevation = defaultElevation
                binding.subscriptionConstraintRoot.backgroundTintList = ColorStateList.valueOf(selectedBorderColor)
                binding.offerDot.backgroundTintList = ColorStateList.valueOf(selectedBorderColor)
                // Typeface.create keeps the current family and only switches the style, so
                // toggling selection back and forth alternates between bold and normal on the same
                // family.
                binding.priceText.typeface = Typeface.create(
                    binding.priceText.typeface,
                    Typeface.BOLD
                )
                selectedTextColor
            } else {
                binding.rootCard.setCardBackgroundColor(unselectedBackgroundColor)
                binding.rootCard.cardElevation = 0F
                binding.subscriptionConstraintRoot.backgroundTintList = ColorStateList.valueOf(unselectedBorderColor)
                // The unselected dot takes textColor instead of a border color, so it matches the
                // price text in that state.
                binding.offerDot.backgroundTintList = ColorStateList.valueOf(textColor)
                binding.priceText.typeface = Typeface.create(
                    binding.priceText.typeface,
                    if (emboldenUnselectedText) Typeface.BOLD else Typeface.NORMAL
                )
                textColor
            }
            binding.priceText.setTextColor(priceTextColor)
            binding.oldPrice.setTextColor(oldPriceTextColor)
        }

    // Only stores the value and invalidates. Child text colors change only when offerSelected is
    // next assigned.
    var textColor: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var bestOfferLabelVisible: Boolean
        get() = binding.bestDealBanner.visibility == View.VISIBLE
        set(value) {
            binding.bestDealBanner.visibility = if (value) View.VISIBLE else View.GONE
        }

    var dotEnabled: Boolean
        get() = binding.offerDot.visibility == View.VISIBLE
        set(value) {
            binding.offerDot.visibility = if (value) View.VISIBLE else View.GONE
        }

    // The getter goes through toString on the view's text, so it returns an empty string rather
    // than null after price is set to null.
    var price: String?
        get() = binding.priceText.text.toString()
        set(value) {
            binding.priceText.text = value
        }

    var oldPrice: String?
        get() = binding.oldPrice.text.toString()
        set(value) {
            // A null or blank value hides the old price view. Clearing it therefore also frees its
            // space.
            binding.oldPrice.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.oldPrice.text = value
        }

    var oldPriceStrikethroughEnabled: Boolean
        get() = binding.oldPriceLine.visibility == View.VISIBLE
        set(value) {
            binding.oldPriceLine.visibility = if (value) View.VISIBLE else View.GONE
        }

    private var sku: AugmentedSkuDetails? = null

    // The initializer copies selectedBorderColor while that field is still 0 and does not call the
    // setter. The line is painted only when init assigns a styled color below.
    var oldPriceStrikethroughColor: Int = selectedBorderColor
        set(value) {
            field = value
            binding.oldPriceLine.setBackgroundColor(value)
        }

    init {
        binding.root.setOnClickListener {
            sku?.let(onSkuClicked)
        }

        // The default elevation comes from Utils.convertDpToPixels(8) when the attribute is
        // absent.
        defaultElevation = styles.getDimension(
            styleable.IapSubscriptionOfferView_defaultElevation,
            Utils.convertDpToPixels(8).toFloat()
        )

        selectedBackgroundColor = styles.getColor(
            styleable.IapSubscriptionOfferView_selectedBackgroundColor,
            ContextCompat.getColor(context, R.color.messenger_iap_walkthrough_bg)
        )

        unselectedBackgroundColor = styles.getColor(
            styleable.IapSubscriptionOfferView_unselectedBackgroundColor,
            Color.TRANSPARENT
        )

        selectedBorderColor = styles.getColor(
            styleable.IapSubscriptionOfferView_selectedBorderColor,
            ContextCompat.getColor(context, R.color.messenger_iap_walkthrough_selected)
        )

        unselectedBorderColor = styles.getColor(
            styleable.IapSubscriptionOfferView_unselectedBorderColor,
            Color.WHITE
        )

        price = styles.getString(styleable.IapSubscriptionOfferView_price)
        oldPrice = styles.getString(styleable.IapSubscriptionOfferView_oldPrice)

        oldPriceStrikethroughColor = styles.getColor(
            styleable.IapSubscriptionOfferView_oldPriceStrikethroughColor,
            ContextCompat.getColor(context, R.color.messenger_iap_walkthrough_selected)
        )

        emboldenUnselectedText = styles.getBoolean(styleable.IapSubscriptionOfferView_emboldenUnselectedText, true)

        // Falls back to selectedBorderColor, so selectedBorderColor has to be read first.
        bestOfferBackgroundColor = styles.getColor(
            styleable.IapSubscriptionOfferView_bestOfferBackgroundColor,
            selectedBorderColor
        )

        // The stroke color is fixed to selectedBorderColor when the drawable is built. Later
        // changes in state only alter its backgroundTintList in the offerSelected setter. The
        // radius is the card's radius minus Utils.convertDpToPixels(3).
        binding.subscriptionConstraintRoot.background =
            createBorderDrawable(binding.rootCard.radius - Utils.convertDpToPixels(3))
        binding.bestDealBanner.backgroundTintList = ColorStateList.valueOf(bestOfferBackgroundColor)

        // textColor must be set before the three colors that default to it and before
        // offerSelected, which reads all of them.
        textColor = styles.getColor(styleable.IapSubscriptionOfferView_textColor, Color.BLACK)
        selectedTextColor = styles.getColor(styleable.IapSubscriptionOfferView_selectedTextColor, textColor)
        offerTextColor = styles.getColor(styleable.IapSubscriptionOfferView_offerTextColor, textColor)
        oldPriceTextColor = styles.getColor(styleable.IapSubscriptionOfferView_oldPriceTextColor, textColor)
        // Must follow every color assignment, because the setter applies those colors right away.
        offerSelected = styles.getBoolean(styleable.IapSubscriptionOfferView_selected, false)
        bestOfferLabelVisible = styles.getBoolean(styleable.IapSubscriptionOfferView_bestOfferLabelVisible, false)
        oldPriceStrikethroughEnabled = styles.getBoolean(styleable.IapSubscriptionOfferView_oldPriceStrikethroughEnabled, false)

        dotEnabled = rectangleStyles.getBoolean(styleable.RectangleIapSubscriptionOfferView_dotEnabled, false)
        rectangleStyles.recycle()
        styles.recycle()
    }

    // Resets content and drops the click target. Selection state, colors and priceText size stay
    // as they were.
    fun clear() {
        sku = null
        price = null
        oldPrice = null
        oldPriceStrikethroughEnabled = false
        bestOfferLabelVisible = false
    }

    // A null sku clears the view. A sku without pricingInformation is still stored, so it stays
    // clickable, but the previous texts are left in place.
    fun setFromSku(sku: AugmentedSkuDetails?) {
        if (sku == null) {
            clear()
            return
        }
        this.sku = sku
        val pricingInformation = sku.pricingInformation
        if (pricingInformation == null) {
            return
        }
        val year = context.getString(R.string.year)
        val twelveMonths = context.getString(R.string.twelve_months)
        val monthly = context.getString(R.string.monthly)
        val month = context.getString(R.string.month)
        val specialPremiumOffer = context.getString(R.string.special_premium_offer)
        val billedAnnually = context.getString(R.string.billed_annually)
        val billedMonthly = context.getString(R.string.billed_monthly)
        val initialPeriod = if (pricingInformation.length == "Yearly") twelveMonths else monthly
        val currencyCode =
            JSONObject(sku.originalJson!!).optString("price_currency_code")
        val currencySymbol = Utils.currencySymbol(currencyCode)
        val pricePerMonth = pricingInformation.pricePerMonth
        // Passes sku.price along with twelve times the monthly price. For example, 4.99 per month
        // gives 59.88.
        val discountedPrice = Utils.convertSkuPriceToDouble(sku.price, 12 * pricePerMonth)
        val price = Utils.formatSkuPriceByLocale(pricePerMonth, currencySymbol)
        val oldPrice = Utils.formatSkuPriceByLocale(sku.originalJson, discountedPrice, currencySymbol)
        this.price = "$initialPeriod $price/$month"
        // Checks if the price is discounted or not
        if (pricingInformation.isDiscount) {
            this.oldPrice = specialPremiumOffer
            oldPriceStrikethroughEnabled = false
            this.price = if (pricingInformation.length == "Yearly") {
                "$billedAnnually $oldPrice/$year"
            } else {
                "$billedMonthly $price/$month"
            }
        } else {
            // Without a discount, a yearly sku shows its yearly price both as old price and as
            // "<price>/<year>". A monthly sku passes an empty string, which hides the old price
            // view and leaves "<monthly> <price>".
            oldPriceStrikethroughEnabled = false
            this.oldPrice = if (pricingInformation.length == "Yearly") oldPrice.toString() else ""
            this.price = if (pricingInformation.length == "Yearly") {
                oldPrice + "/" + context.getString(R.string.year)
            } else {
                "$monthly $price"
            }
        }
    }

    // Takes the same null paths as setFromSku. It writes only the price text, so oldPrice, the
    // strike line and the banner keep their previous values.
    fun setFromEmailSku(sku: AugmentedSkuDetails?) {
        if (sku == null) {
            clear()
            return
        }
        this.sku = sku
        val pricingInformation = sku.pricingInformation
        if (pricingInformation == null) {
            return
        }
        // The period words here are fixed English strings and do not come from resources.
        val initialPeriod = if (pricingInformation.length == "Yearly") "Yearly" else "Monthly"
        val pricePerMonth = pricingInformation.pricePerMonth
        val pricePerYear = pricingInformation.pricePerMonth * 12
        // This sets the size in sp, and nothing in this class restores it, so a later setFromSku
        // keeps 22.
        binding.priceText.textSize = 22f
        // The text is "$" followed by the number's default string form, with no locale or currency
        // formatting. The yearly value is twelve times pricePerMonth.
        this.price = if (pricingInformation.length == "Yearly") {
            "$initialPeriod $${pricePerYear}"
        } else {
            "$initialPeriod $${pricePerMonth}"
        }
    }

    // Draws a 4 dp border, converted through Utils, with a transparent fill. The background it
    // produces is then tinted per state by the offerSelected setter.
    private fun createBorderDrawable(cornerRadius: Float): Drawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.setColor(ColorStateList.valueOf(Color.TRANSPARENT))
        gradientDrawable.setStroke(Utils.convertDpToPixels(4), selectedBorderColor)
        gradientDrawable.cornerRadius = cornerRadius
        return gradientDrawable
    }
}
