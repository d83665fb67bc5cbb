/*
 * Replaces the base layout and the cards but keeps the base class's loading, selection, purchase
 * and closing.
 */
package com.veldaren.rocketl.iap.walkthrough

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.databinding.FragmentEmailIapPremiumBinding
import com.veldaren.rocketl.iap.IAPOrigin
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.view.SquareIapSubscriptionOfferView

/** The email premium offer: the subscriptions side by side on square cards. */
class EmailIapPremiumFragment : IapPremiumFragment() {
    /**
     * The base onViewCreated looks up iapOffers, iapStatus, iapBuyBtn and iapCloseBtn in this
     * view, so the email layout needs those ids.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentEmailIapPremiumBinding.inflate(inflater, container, false).root

    override fun addOffer(offers: LinearLayout, sku: AugmentedSkuDetails): (Boolean) -> Unit {
        val card = SquareIapSubscriptionOfferView(requireContext())
        card.setFromEmailSku(sku)
        card.onSkuClicked = ::selectOffer
        // Width 0 with weight 1 gives every card an equal share of the row: three subscriptions
        // take a third each.
        offers.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return { card.offerSelected = it }
    }

    companion object {
        /**
         * Unlike the discount offer, the caller chooses the second prompt.
         */
        fun create(placement: Placement, origin: IAPOrigin, secondPrompt: SecondPromptType): EmailIapPremiumFragment =
            EmailIapPremiumFragment().withOffer(placement, origin, secondPrompt)
    }
}
