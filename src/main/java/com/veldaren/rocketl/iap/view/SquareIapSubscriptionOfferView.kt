/*
 * Shows one subscription offer as a selectable card, filled either from style attributes or from
 * an AugmentedSkuDetails. Property initializers and the init block read the TypedArray in
 * declaration order, and init recycles it last. setFromSku and setFromEmailSku turn pricing data
 * into label text and banner visibility through the binding-backed properties. The offerSelected
 * setter applies the selected or unselected colours, elevation, border tint and typeface. A click
 * on the card passes the stored sku to onSkuClicked.
 */
package com.veldaren.rocketl.iap.view

import android.content.Context
import android.content.res.ColorStateList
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
import com.veldaren.rocketl.databinding.ItemIapWalkthroughSubscriptionSquareBinding
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.util.Utils

import org.json.JSONObject

class SquareIapSubscriptionOfferView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    val binding = ItemIapWalkthroughSubscriptionSquareBinding.inflate(LayoutInflater.from(context), this, true)
    private var sku: AugmentedSkuDetails? = null
    /**
     * Recycled at the end of init, so every attribute must be read before then, either here in
     * declaration order or inside init.
     */
    private val styles = context.theme.obtainStyledAttributes(
        attrs, styleable.IapSubscriptionOfferView, 0, 0
    )

    var defaultElevation = styles.getDimension(styleable.IapSubscriptionOfferView_defaultElevation, Utils.convertDpToPixels(8).toFloat())
    var selectedBackgroundColor = styles.getColor(
        styleable.IapSubscriptionOfferView_selectedBackgroundColor,
        ContextCompat.getColor(context, R.color.messenger_iap_walkthrough_bg)
    )
    var unselectedBackgroundColor =
        styles.getColor(styleable.IapSubscriptionOfferView_unselectedBackgroundColor, Color.TRANSPARENT)
    var selectedBorderColor = styles.getColor(
        styleable.IapSubscriptionOfferView_selectedBorderColor,
        ContextCompat.getColor(context, R.color.messenger_iap_walkthrough_selected)
    )
    var unselectedBorderColor =
        styles.getColor(styleable.IapSubscriptionOfferView_unselectedBorderColor, Color.WHITE)
    var offerTextColor: Int = 0
    var selectedTextColor: Int = 0
    /**
     * The getter wraps text.toString(), so it returns an empty string rather than null after null
     * is assigned.
     */
    var offerLength: String?
        get() = binding.offerLength.text.toString()
        set(value) {
            binding.offerLength.text = value
        }

    var price: String?
        get() = binding.priceText.text.toString()
        set(value) {
            binding.priceText.text = value
        }

    var bestOfferLabelVisible: Boolean
        get() = binding.bestDealBanner.visibility == View.VISIBLE
        set(value) {
            binding.bestDealBanner.visibility = if (value) View.VISIBLE else View.GONE
        }

    var bestValueLabelVisible: Boolean
        get() = binding.bestValueBanner.visibility == View.VISIBLE
        set(value) {
            binding.bestValueBanner.visibility = if (value) View.VISIBLE else View.GONE
        }

    var oldPrice: String?
        get() = binding.oldPrice.text.toString()
        set(value) {
            binding.oldPrice.text = value
        }

    var oldPriceStrikethroughEnabled: Boolean
        get() = binding.oldPriceLine.visibility == View.VISIBLE
        set(value) {
            binding.oldPriceLine.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * Called only when a sku is stored; clear() resets it to null, so clicks are ignored
     * afterwards.
     */
    var onSkuClicked: (AugmentedSkuDetails) -> Unit = {}
    var emboldenUnselectedText: Boolean = false
    /**
     * Applied to both banners only once, in init; changing it later does not recolour them.
     */
    var bestOfferBackgroundColor: Int = 0

    /**
     * Resets the stored sku, texts, banners and strikethrough, but leaves offerSelected and its
     * colours as they are.
     */
    fun clear() {
        sku = null
        offerLength = null
        price = null
        bestOfferLabelVisible = false
        bestValueLabelVisible = false
        oldPrice = null
        oldPriceStrikethroughEnabled = false
    }

    fun setFromSku(skuDetails: AugmentedSkuDetails?) {
        if (skuDetails == null) {
            clear()
            return
        }

        sku = skuDetails

        // Start extracting sku data
        val pricingInformation = skuDetails.pricingInformation ?: return
        val yearlyText = context.getString(R.string.yearly)
        val twelveMonthsText = context.getString(R.string.twelve_months)
        val monthlyText = context.getString(R.string.monthly)
        val monthText = context.getString(R.string.month)
        // Only the exact string "Yearly" counts as yearly; any other value, including null, is
        // shown as monthly.
        val length: String = if (pricingInformation.length == "Yearly") {
            yearlyText
        } else {
            monthlyText
        }
        // Throws if originalJson is null, so callers must supply SKUs that carry their raw JSON.
        val json = JSONObject(skuDetails.originalJson!!)
        val currencyCode = json.optString("price_currency_code")
        val currencySymbol = Utils.currencySymbol(currencyCode)
        val pricePerMonth = pricingInformation.pricePerMonth
        val pricePerMonthStr = Utils.formatSkuPriceByLocale(pricePerMonth, currencySymbol)
        // Twelve months at the monthly price, for example 4.99 per month gives 59.88, which is
        // passed to convertSkuPriceToDouble along with skuDetails.price.
        val priceForYear = pricePerMonth * 12
        val totalPrice = Utils.convertSkuPriceToDouble(skuDetails.price, priceForYear)
        val totalPriceFormattedStr = Utils.formatSkuPriceByLocale(skuDetails.originalJson, totalPrice, currencySymbol)

        // Update UI
        offerLength = length

        // Yearly offers show the total price without a period suffix; all others show the monthly
        // price followed by "/" and the month string.
        price = when (pricingInformation.length) {
            "Yearly" -> "$totalPriceFormattedStr"

            else -> "$pricePerMonthStr/${monthText}"
        }

        bestOfferLabelVisible = pricingInformation.isYearly
        bestValueLabelVisible = pricingInformation.isYearly

        // The old price uses discountPrice and is rendered as "twelve months: X/month" with the
        // strikethrough line visible; without a discount it is blanked.
        if (pricingInformation.isDiscount) {
            val oldPriceMonthly = Utils.formatSkuPriceByLocale(pricingInformation.discountPrice, currencySymbol)
            oldPrice = "${twelveMonthsText}: ${oldPriceMonthly}/${monthText}"
            oldPriceStrikethroughEnabled = true
        } else {
            oldPriceStrikethroughEnabled = false
            oldPrice = ""
        }
    }

    /**
     * Differs from setFromSku: it uses fixed English labels, a literal dollar sign with no locale
     * formatting, and it also selects the card when the offer is yearly.
     */
    fun setFromEmailSku(skuDetails: AugmentedSkuDetails?) {
        if (skuDetails == null) {
            clear()
            return
        }

        sku = skuDetails

        // Start extracting sku data
        val pricingInformation = skuDetails.pricingInformation ?: return
        val length: String = when (pricingInformation.length) {
            "Yearly" -> "Yearly"
            else -> "Monthly"
        }

        val pricePerMonth = pricingInformation.pricePerMonth
        val priceForYear = pricePerMonth * 12

        // Update UI
        offerLength = length

        // The raw number is concatenated, so a yearly 4.99 per month offer shows "$" followed by
        // the product of 4.99 and 12.
        price =
            "$" + when (pricingInformation.length) {
                "Yearly" -> priceForYear
                else -> pricePerMonth
            }

        bestOfferLabelVisible = pricingInformation.isYearly
        bestValueLabelVisible = pricingInformation.isYearly
        offerSelected = pricingInformation.isYearly
    }

    /**
     * Declared before init so its setter works there; the setter reads textColor,
     * selectedTextColor and offerTextColor, which must be set first.
     */
    var offerSelected: Boolean = false
        set(value) {
            field = value
            // Banner text always uses offerTextColor, whatever the selection state.
            binding.bestValueText.setTextColor(offerTextColor)
            binding.bestDealText.setTextColor(offerTextColor)
            if (value) {
                binding.rootCard.setCardBackgroundColor(selectedBackgroundColor)
                binding.rootCard.cardElevation = defaultElevation
                binding.subscriptionConstraintRoot.backgroundTintList = ColorStateList.valueOf(selectedBorderColor)
                // Builds a bold variant of the current typeface, so toggling between states
                // switches style without losing the font family.
                binding.priceText.setTypeface(Typeface.create(binding.priceText.typeface, Typeface.BOLD))
            } else {
                binding.rootCard.setCardBackgroundColor(unselectedBackgroundColor)
                // Unselected cards lie flat; selection restores defaultElevation, which falls back
                // to 8dp.
                binding.rootCard.cardElevation = 0f
                binding.subscriptionConstraintRoot.backgroundTintList = ColorStateList.valueOf(unselectedBorderColor)
                binding.priceText.setTypeface(
                    Typeface.create(
                        binding.priceText.typeface,
                        if (emboldenUnselectedText) {
                            Typeface.BOLD
                        } else {
                            Typeface.NORMAL
                        }
                    )
                )
            }

            // Non-selected text uses textColor; changing textColor later has no effect until
            // offerSelected is assigned again.
            val color = if (value) selectedTextColor else textColor

            binding.offerLength.setTextColor(color)
            binding.priceText.setTextColor(color)
            binding.oldPrice.setTextColor(color)
        }

    private fun createBorderDrawable(corners: Float): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.setColor(ColorStateList.valueOf(Color.TRANSPARENT))
        // The stroke is drawn in selectedBorderColor, but offerSelected tints this background with
        // the selected or unselected border colour.
        drawable.setStroke(Utils.convertDpToPixels(4), selectedBorderColor)
        drawable.cornerRadius = corners
        return drawable
    }

    /**
     * The initializer writes the backing field directly without running the setter; init assigns
     * it again so the strikethrough line actually gets the colour.
     */
    var oldPriceStrikethroughColor: Int = selectedBorderColor
        set(value) {
            field = value
            binding.oldPriceLine.setBackgroundColor(value)
        }

    var textColor: Int = Color.WHITE
        set(value) {
            field = value
            // Only requests a redraw; the text views are recoloured by the offerSelected setter,
            // not here.
            invalidate()
        }

    init {
        offerLength = styles.getString(styleable.IapSubscriptionOfferView_offerLength)
        price = styles.getString(styleable.IapSubscriptionOfferView_price)
        oldPrice = styles.getString(styleable.IapSubscriptionOfferView_oldPrice)
        oldPriceStrikethroughColor = styles.getColor(
            styleable.IapSubscriptionOfferView_oldPriceStrikethroughColor,
            ContextCompat.getColor(context, R.color.messenger_iap_walkthrough_selected)
        )
        emboldenUnselectedText = styles.getBoolean(styleable.IapSubscriptionOfferView_emboldenUnselectedText, true)
        bestOfferBackgroundColor = styles.getColor(styleable.IapSubscriptionOfferView_bestOfferBackgroundColor, selectedBorderColor)
        // The border corner radius is 3dp smaller than the card radius, so the stroke follows the
        // card's rounded corners inside it.
        binding.subscriptionConstraintRoot.background =
            createBorderDrawable(binding.rootCard.radius - Utils.convertDpToPixels(3))
        binding.bestDealBanner.backgroundTintList = ColorStateList.valueOf(bestOfferBackgroundColor)
        binding.bestValueBanner.backgroundTintList = ColorStateList.valueOf(bestOfferBackgroundColor)
        // textColor is assigned before selectedTextColor and offerTextColor because both fall back
        // to it, and before offerSelected because its setter reads it.
        textColor = styles.getColor(styleable.IapSubscriptionOfferView_textColor, Color.BLACK)
        selectedTextColor = styles.getColor(styleable.IapSubscriptionOfferView_selectedTextColor, textColor)
        offerTextColor = styles.getColor(styleable.IapSubscriptionOfferView_offerTextColor, textColor)
        bestOfferLabelVisible = styles.getBoolean(styleable.IapSubscriptionOfferView_bestOfferLabelVisible, false)
        bestValueLabelVisible = styles.getBoolean(styleable.IapSubscriptionOfferView_bestValueLabelVisible, false)
        // Runs the setter once, so the card's initial colours, elevation and typeface match the
        // attribute.
        offerSelected = styles.getBoolean(styleable.IapSubscriptionOfferView_selected, false)
        binding.rootCard.setOnClickListener {
            sku?.let { onSkuClicked(it) }
        }
        // Must stay last, because no attribute can be read after recycling.
        styles.recycle()
    }
}
