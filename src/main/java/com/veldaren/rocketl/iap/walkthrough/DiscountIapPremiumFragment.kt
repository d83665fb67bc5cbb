/*
 * Subclasses IapPremiumFragment only to draw each subscription on a
 * DiscountIapSubscriptionOfferView; loading, selection and purchase stay in the base class.
 */
package com.veldaren.rocketl.iap.walkthrough

import android.widget.LinearLayout
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.iap.IAPOrigin
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.view.DiscountIapSubscriptionOfferView

/** The discount offer: the subscriptions on discount cards, the discounted one as a special offer. */
class DiscountIapPremiumFragment : IapPremiumFragment() {
    override fun addOffer(offers: LinearLayout, sku: AugmentedSkuDetails): (Boolean) -> Unit {
        val card = DiscountIapSubscriptionOfferView(requireContext())
        card.dotEnabled = true
        card.setFromSku(sku)
        // A tap selects the card through the base selectOffer, which unmarks every other card.
        card.onSkuClicked = ::selectOffer
        offers.addView(card)
        return { card.offerSelected = it }
    }

    companion object {
        /**
         * No second prompt is set, so closing the discount offer unpaid opens nothing further.
         */
        fun create(placement: Placement, origin: IAPOrigin): DiscountIapPremiumFragment =
            DiscountIapPremiumFragment().withOffer(placement, origin, SecondPromptType.NONE)
    }
}
