/*
 * Fills a list of cards from the store's subscription SKUs once they arrive, preselects one, and
 * buys the selected one through BillingService. Subclasses change only the view and the card
 * through addOffer, while selectOffer keeps selectedSku and every card's mark in step through
 * offerSelectors. The placement, origin and second prompt live in the arguments that withOffer
 * sets, so the fragment must be made through create or withOffer. Closing goes through close(),
 * which reaches the dismiss listener once, whether the fragment is a dialog or embedded.
 */
package com.veldaren.rocketl.iap.walkthrough

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.android.vending.billing.BillingService
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.databinding.FragmentIapWalkthroughPremiumBinding
import com.veldaren.rocketl.iap.DiscountActivity
import com.veldaren.rocketl.iap.IAPOrigin
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.view.RectangleIapSubscriptionOfferView
import com.veldaren.rocketl.settings.SettingsItemPresenter

/**
 * The premium offer: a card for each subscription the store lists, a button that buys the selected
 * one and a close button. Shown as a dialog or inside a container; either way closing it calls the
 * listener given to setOnDismiss. A purchase makes the user premium; closing it unpaid goes on with
 * the [secondPromptType].
 */
open class IapPremiumFragment : DialogFragment() {
    /** What is offered once this offer is closed without a purchase. */
    enum class SecondPromptType { NONE, DISCOUNT, DISCOUNT_AFTER_REWARDED }

    private var dismissListener: () -> Unit = {}
    /**
     * Insertion order keeps the store's order, which the preselection relies on; keys compare by
     * identity, since AugmentedSkuDetails is a plain class.
     */
    private val offerSelectors = LinkedHashMap<AugmentedSkuDetails, (Boolean) -> Unit>()
    var selectedSku: AugmentedSkuDetails? = null
        private set

    /**
     * Each read parses the arguments again; a fragment made without withOffer throws here.
     */
    val placement: Placement get() = Placement.valueOf(requireArguments().getString(ARG_PLACEMENT)!!)
    val origin: IAPOrigin get() = IAPOrigin.valueOf(requireArguments().getString(ARG_ORIGIN)!!)
    val secondPromptType: SecondPromptType
        get() = SecondPromptType.valueOf(requireArguments().getString(ARG_SECOND_PROMPT)!!)

    fun setOnDismiss(onDismiss: () -> Unit) {
        dismissListener = onDismiss
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentIapWalkthroughPremiumBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val offers = view.findViewById<LinearLayout>(R.id.iapOffers)
        val status = view.findViewById<TextView>(R.id.iapStatus)
        // Opening the offer records in settings that the premium prompt was shown.
        SettingsItemPresenter.getInstance(requireContext()).setIapPromptShown(true)
        BillingService.querySkuDetails(BillingService.TYPE_SUBS) { skus ->
            skus.map(::AugmentedSkuDetails).forEach { offerSelectors[it] = addOffer(offers, it) }
            // The first yearly SKU is preselected, else the first one: monthly then yearly selects
            // yearly; with no SKUs nothing is selected and the buy button does nothing.
            offerSelectors.keys.run { firstOrNull { it.pricingInformation?.isYearly == true } ?: firstOrNull() }
                ?.let(::selectOffer)
        }
        view.findViewById<View>(R.id.iapBuyBtn).setOnClickListener {
            val sku = selectedSku ?: return@setOnClickListener
            BillingService.launchPurchase(requireActivity(), sku.sku) { purchased ->
                status.text = if (purchased) "" else getString(R.string.iap_not_purchased)
                // A paid subscription makes the user premium in settings before the offer closes;
                // an unpaid one keeps it open and shows iap_not_purchased.
                if (purchased) {
                    SettingsItemPresenter.getInstance(requireContext()).setIapIsPurchased(true)
                    close()
                }
            }
        }
        view.findViewById<View>(R.id.iapCloseBtn).setOnClickListener {
            // The activity is taken before close() so the second prompt does not need the fragment
            // to still be attached.
            val activity = requireActivity()
            close()
            showSecondPrompt(activity)
        }
    }

    /**
     * A dialog goes through dismiss(), whose onDismiss calls the listener; an embedded offer calls
     * it directly, so IapActivity finishes either way.
     */
    private fun close() = if (showsDialog) dismiss() else dismissListener()

    /** The offer closed unpaid: the rewarded ad, or the discount offer (also when no rewarded ad is ready). */
    private fun showSecondPrompt(activity: FragmentActivity) {
        if (secondPromptType == SecondPromptType.NONE) return
        if (secondPromptType == SecondPromptType.DISCOUNT_AFTER_REWARDED && AdmobRewardedManager.get().showRewardedAd(activity)) return
        // The origin's name goes as "event_source", which IapActivity maps back to the same
        // origin; with no push_id, the discount offer's placement is UNIQUE_CONTENT.
        activity.startActivity(Intent(activity, DiscountActivity::class.java).putExtra("event_source", origin.name))
    }

    /** Adds the card of [sku] to [offers] and returns what marks it selected or not. */
    protected open fun addOffer(offers: LinearLayout, sku: AugmentedSkuDetails): (Boolean) -> Unit {
        val card = RectangleIapSubscriptionOfferView(requireContext())
        card.dotEnabled = true
        card.setFromSku(sku)
        card.onSkuClicked = ::selectOffer
        offers.addView(card)
        return { card.offerSelected = it }
    }

    protected fun selectOffer(sku: AugmentedSkuDetails) {
        selectedSku = sku
        // Only the card whose SKU is this very object is marked; every other is unmarked.
        offerSelectors.forEach { (offer, select) -> select(offer === sku) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener()
    }

    companion object {
        private const val ARG_PLACEMENT = "placement"
        private const val ARG_ORIGIN = "origin"
        private const val ARG_SECOND_PROMPT = "second_prompt"

        /**
         * Returns the receiver's own type, so a subclass's create gets its subclass back with the
         * three names stored.
         */
        internal fun <T : IapPremiumFragment> T.withOffer(
            placement: Placement, origin: IAPOrigin, secondPrompt: SecondPromptType
        ): T = apply {
            arguments = Bundle().apply {
                putString(ARG_PLACEMENT, placement.name)
                putString(ARG_ORIGIN, origin.name)
                putString(ARG_SECOND_PROMPT, secondPrompt.name)
            }
        }

        fun create(placement: Placement, origin: IAPOrigin, secondPrompt: SecondPromptType): IapPremiumFragment =
            IapPremiumFragment().withOffer(placement, origin, secondPrompt)
    }
}
