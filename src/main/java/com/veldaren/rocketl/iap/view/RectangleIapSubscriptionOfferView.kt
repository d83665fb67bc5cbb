/*
 * A card-style FrameLayout that shows one purchase offer: a price line, an optional old price with
 * a strike line, a best-deal banner and a dot. The init block inflates the binding, reads two
 * styled attribute sets into colors, texts and flags, and then recycles them. The offerSelected
 * setter repaints the card from the stored color fields, so those colors have to be set before
 * selection is toggled. setFromSku and setFromEmailSku store an AugmentedSkuDetails and build the
 * price text from its pricingInformation, and a null sku clears the view. A click on the root
 * passes the stored sku to onSkuClicked.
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

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.R.styleable
import com.veldaren.rocketl.databinding.ItemIapWalkthroughSubscriptionBinding
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.util.Utils

import org.json.JSONObject

class RectangleIapSubscriptionOfferView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned first in init, and every visibility and text property reads and writes through it,
     * so none of them can run before inflation.
     */
    val binding: ItemIapWalkthroughSubscriptionBinding

    /**
     * Both typed arrays are read only during init and are recycled at its end, so they must not be
     * touched after construction.
     */
    private val styles: TypedArray
    private val rectangleStyles: TypedArray
    /**
     * Applied to the card only while selected; the unselected state always sets elevation to 0.
     */
    var defaultElevation: Float = 0f

    /**
     * No backing field: the getter reports the banner's live visibility, so GONE and INVISIBLE
     * both read as false.
     */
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

    /**
     * Whether this offer is shown as selected (colors, elevation and price typeface)
     */
    var offerSelected: Boolean = false
        set(value) {
            // The color fields are read at the moment this setter runs, so changing a color later
            // has no effect on screen until offerSelected is assigned again.
            field = value
            with(binding) {
                bestDealText.setTextColor(offerTextColor)
                if (value) {
                    rootCard.setCardBackgroundColor(selectedBackgroundColor)
                    rootCard.cardElevation = defaultElevation
                    subscriptionConstraintRoot.backgroundTintList = ColorStateList.valueOf(selectedBorderColor)
                    offerDot.backgroundTintList = ColorStateList.valueOf(selectedBorderColor)

                    // Typeface.create derives from the current typeface and keeps its family while
                    // switching the style, so toggling between BOLD and NORMAL never replaces the
                    // font.
                    priceText.typeface = Typeface.create(priceText.typeface, Typeface.BOLD)
                } else {
                    rootCard.setCardBackgroundColor(unselectedBackgroundColor)
                    rootCard.cardElevation = 0f
                    subscriptionConstraintRoot.backgroundTintList = ColorStateList.valueOf(unselectedBorderColor)

                    // When unselected, the dot is tinted with the text color rather than a border
                    // color.
                    offerDot.backgroundTintList = ColorStateList.valueOf(textColor)

                    priceText.typeface = Typeface.create(priceText.typeface, Typeface.NORMAL)
                }
            }
            (if (value) selectedTextColor else textColor).let {
                binding.priceText.setTextColor(it)
                binding.oldPrice.setTextColor(oldPriceTextColor)
                binding.oldPriceLine.setBackgroundColor(it)
            }
        }

    @ColorInt
    var selectedBackgroundColor: Int = 0

    @ColorInt
    var unselectedBackgroundColor: Int = 0

    @ColorInt
    var selectedBorderColor: Int = 0

    @ColorInt
    var unselectedBorderColor: Int = 0

    @ColorInt
    var textColor: Int = 0
        set(value) {
            field = value
            // invalidate only redraws this view; the child text views pick up the new color on the
            // next offerSelected assignment.
            invalidate()
        }

    @ColorInt
    var selectedTextColor: Int = 0

    @ColorInt
    var offerTextColor: Int = 0

    @ColorInt
    var oldPriceTextColor: Int = 0

    /**
     * Setting null leaves the TextView empty, so the getter then returns an empty string rather
     * than null.
     */
    var price: String?
        get() = binding.priceText.text.toString()
        set(value) {
            binding.priceText.text = value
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

    var oldPriceEnabled: Boolean
        get() = binding.oldPrice.visibility == View.VISIBLE
        set(value) {
            binding.oldPrice.visibility = if (value) View.VISIBLE else View.GONE
        }

    var emboldenUnselectedText: Boolean = false

    var isAdFree = false
    var isLifeTimeAdFree = false
    var isPremiumPlusAdFree = false
    /**
     * Defaults to a no-op and is called only when a sku has been stored by setFromSku or
     * setFromEmailSku.
     */
    var onSkuClicked: (AugmentedSkuDetails) -> Unit = {}

    /**
     * Sku currently shown by this view
     */
    private var sku: AugmentedSkuDetails? = null

    /**
     * The initializer writes the backing field directly without calling the setter, so it holds 0
     * until init assigns the themed color through the setter.
     */
    @ColorInt
    var oldPriceStrikethroughColor: Int = selectedBorderColor
        set(value) {
            field = value
            binding.oldPriceLine.setBackgroundColor(value)
        }

    init {
        // attachToRoot is true, so the inflated layout becomes this FrameLayout's child and
        // binding.root belongs to it.
        binding = ItemIapWalkthroughSubscriptionBinding.inflate(LayoutInflater.from(context), this, true)
        // defStyleAttr lets a theme supply defaults, and attributes given in XML take precedence
        // over them.
        styles = context.theme.obtainStyledAttributes(attrs, styleable.IapSubscriptionOfferView, defStyleAttr, 0)
        rectangleStyles = context.theme.obtainStyledAttributes(attrs, styleable.RectangleIapSubscriptionOfferView, defStyleAttr, 0)

        // Attribute indices within the IapSubscriptionOfferView / RectangleIapSubscriptionOfferView styleables
        defaultElevation = styles.getDimension(styleable.IapSubscriptionOfferView_defaultElevation, Utils.convertDpToPixels(4).toFloat())
        // The colors are assigned before offerSelected is set at the end of init, so the first
        // repaint uses the themed values.
        selectedBackgroundColor = styles.getColor(styleable.IapSubscriptionOfferView_selectedBackgroundColor,
                ContextCompat.getColor(context, R.color.messenger_iap_walkthrough_yellow))
        unselectedBackgroundColor = styles.getColor(styleable.IapSubscriptionOfferView_unselectedBackgroundColor, Color.TRANSPARENT)
        selectedBorderColor = styles.getColor(styleable.IapSubscriptionOfferView_selectedBorderColor,
                ContextCompat.getColor(context, R.color.messenger_iap_walkthrough_yellow))
        unselectedBorderColor = styles.getColor(styleable.IapSubscriptionOfferView_unselectedBorderColor, Color.WHITE)

        price = styles.getString(styleable.IapSubscriptionOfferView_price)
        oldPrice = styles.getString(styleable.IapSubscriptionOfferView_oldPrice)
        oldPriceStrikethroughColor = styles.getColor(styleable.IapSubscriptionOfferView_oldPriceStrikethroughColor,
                ContextCompat.getColor(context, com.tenor.android.core.R.color.black))
        emboldenUnselectedText = styles.getBoolean(styleable.IapSubscriptionOfferView_emboldenUnselectedText, true)

        // Built after selectedBorderColor is known. The corner radius is 3dp smaller than the
        // card's, matching the 3dp stroke, and offerSelected later tints it through
        // backgroundTintList.
        binding.subscriptionConstraintRoot.background = createBorderDrawable(binding.rootCard.radius - Utils.convertDpToPixels(3))
        // Set before the next three lines because each of them falls back to textColor when its
        // attribute is absent.
        textColor = styles.getColor(styleable.IapSubscriptionOfferView_textColor, Color.BLACK)
        selectedTextColor = styles.getColor(styleable.IapSubscriptionOfferView_selectedTextColor, textColor)
        offerTextColor = styles.getColor(styleable.IapSubscriptionOfferView_offerTextColor, textColor)
        oldPriceTextColor = styles.getColor(styleable.IapSubscriptionOfferView_oldPriceTextColor, textColor)

        // Assigning runs the setter even for false, which paints the initial selected or
        // unselected state.
        offerSelected = styles.getBoolean(styleable.IapSubscriptionOfferView_selected, false)
        bestOfferLabelVisible = styles.getBoolean(styleable.IapSubscriptionOfferView_bestOfferLabelVisible, false)
        oldPriceStrikethroughEnabled = styles.getBoolean(styleable.IapSubscriptionOfferView_oldPriceStrikethroughEnabled, false)
        oldPriceEnabled = styles.getBoolean(styleable.IapSubscriptionOfferView_oldPriceEnabled, false)
        dotEnabled = rectangleStyles.getBoolean(styleable.RectangleIapSubscriptionOfferView_dotEnabled, false)

        isAdFree = styles.getBoolean(styleable.IapSubscriptionOfferView_isAdFree, false)
        isPremiumPlusAdFree = styles.getBoolean(styleable.IapSubscriptionOfferView_isPremiumPlusAdFree, false)
        isLifeTimeAdFree = styles.getBoolean(styleable.IapSubscriptionOfferView_isLifeTimeAdFree, false)

        // When any of the three ad-free flags is set, the banner text is replaced with a fixed
        // label.
        if (isAnyOfAdFree()) {
            binding.bestDealText.text = "AD FREE"
        }

        binding.root.setOnClickListener {
            // `also` passes the non-null sku to the callback, so clicks after clear() or before
            // any sku is set do nothing.
            sku?.also(onSkuClicked)
        }
        // Called after the last attribute read; neither typed array can be used afterwards.
        rectangleStyles.recycle()
        styles.recycle()
    }

    /**
     * Resets the sku and the texts and hides the optional parts. Colors, selection and the dot are
     * left as they were.
     */
    fun clear() {
        sku = null
        price = null
        oldPrice = null
        oldPriceStrikethroughEnabled = false
        oldPriceEnabled = false
        bestOfferLabelVisible = false
    }

    /**
     * A null sku clears the view. Otherwise the sku is stored for clicks, and the texts change
     * only if it has pricingInformation.
     */
    fun setFromSku(sku: AugmentedSkuDetails?) {
        if (sku == null) {
            clear()
            return
        }

        this.sku = sku
        sku.pricingInformation?.let {
            val year = context.getString(R.string.year)
            val twelveMonth = context.getString(R.string.twelve_months)
            val monthly = context.getString(R.string.monthly)
            val month = context.getString(R.string.month)
            val lifetime = context.getString(R.string.lifetime)
            val premiumPlus = context.getString(R.string.premium_plus)
            val billedAnnually = context.getString(R.string.billed_annually)
            val billedMonthly = context.getString(R.string.billed_monthly)
            val specialPremiumOffer = context.getString(R.string.special_premium_offer)

            // Maps the raw length string to a localized label. Any value other than the three
            // listed falls back to the monthly label.
            val periodLabel = when (it.length) {
                "Yearly" -> twelveMonth
                "Lifetime" -> lifetime
                "Premium Plus" -> premiumPlus
                else -> monthly
            }

            var originalJson = sku.originalJson
            // The `!!` throws if originalJson is null. The currency code comes from the JSON's
            // price_currency_code field and is turned into a symbol for the formatters below.
            var priceCurrencyCode = JSONObject(originalJson!!).optString("price_currency_code")
            var currencySymbol = Utils.currencySymbol(priceCurrencyCode)
            val costPerMonth = it.pricePerMonth
            val realCostPerMonth = it.pricePerMonth * 12
            val costPerYear = Utils.convertSkuPriceToDouble(sku.price, costPerMonth * 12)

            val monthlyPrice = Utils.formatSkuPriceByLocale(costPerMonth, currencySymbol)
            val monthlySkuPrice = Utils.formatSkuPriceByLocale(costPerMonth, currencySymbol)
            val displayCostPerYear = Utils.formatSkuPriceByLocale(sku.originalJson, costPerYear, currencySymbol)
            this.price = "$periodLabel ${Utils.formatSkuPriceByLocale(sku.originalJson, sku.price)}"

            // A discounted offer puts the special-offer text in the old-price slot without a
            // strike line. A yearly offer shows the annual cost per year, and any other offer
            // shows the monthly cost per month.
            if (it.isDiscount) {
                oldPrice = specialPremiumOffer
                oldPriceStrikethroughEnabled = false

                if (it.length == "Yearly") {
                    price = "$billedAnnually ${displayCostPerYear}/$year"
                } else {
                    price = "$billedMonthly $monthlyPrice/$month"
                }
            } else if (periodLabel == "Lifetime") {
                this.price = "$lifetime $monthlySkuPrice"
            } else if (periodLabel == "Premium Plus") {
                this.price = "$periodLabel $displayCostPerYear/$year"
            } else {
                this.oldPrice = if (it.length == "Yearly") Utils.formatSkuPriceByLocale(costPerYear / 0.7139, currencySymbol) else ""
                this.price = if (it.length == "Yearly") {
                    if (isAdFree || isPremiumPlusAdFree || isLifeTimeAdFree) "$displayCostPerYear/$year" else "$displayCostPerYear/$year"
                } else if (isAnyOfAdFree()) {
                    "$monthly $monthlyPrice"
                } else {
                    "$monthly $monthlyPrice"
                }
            }

            // Both old-price views are hidden after every branch, so any oldPrice text set above
            // stays invisible until a caller enables it again.
            binding.oldPrice.visibility = View.GONE
            binding.oldPriceLine.visibility = View.GONE
        }
    }

    /**
     * The labels are the fixed English words Yearly or Monthly, and the price gets a literal
     * dollar sign instead of the sku's currency symbol.
     */
    fun setFromEmailSku(sku: AugmentedSkuDetails?) {
        if (sku == null) {
            clear()
            return
        }

        this.sku = sku
        sku.pricingInformation?.let {
            var periodLabel = if (it.length == "Yearly") "Yearly" else "Monthly"

            var costPerMonth = it.pricePerMonth
            // For yearly plans the shown amount is twelve times pricePerMonth, so a per-month
            // value of 2.5 is shown as 30.
            var realCostPerMonth = it.pricePerMonth * 12

            // The 22sp size stays on priceText; setFromSku does not set it back.
            binding.priceText.setTextSize(22f)
            this.price = if (it.length == "Yearly") {
                "$periodLabel ${'$'}$realCostPerMonth"
            } else {
                "$periodLabel ${'$'}$costPerMonth"
            }
        }
    }

    /**
     * Creates a transparent rounded rectangle outlined in the selected border color
     */
    private fun createBorderDrawable(radius: Float): Drawable {
        // The fill is transparent, so the card's background color shows through and only the 3dp
        // outline is drawn.
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE

        shape.setColor(ColorStateList.valueOf(Color.TRANSPARENT))
        shape.setStroke(Utils.convertDpToPixels(3), selectedBorderColor)
        shape.cornerRadius = radius
        return shape
    }

    /**
     * True if any of the three ad-free flags read from attributes is set.
     */
    private fun isAnyOfAdFree(): Boolean {
        return isAdFree || isPremiumPlusAdFree || isLifeTimeAdFree

    }
}
