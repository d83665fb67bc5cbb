package com.veldaren.rocketl.iap

import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.iap.walkthrough.DiscountIapPremiumFragment
import com.veldaren.rocketl.iap.walkthrough.IapPremiumFragment

/** The discount offer screen a push and a closed premium offer open (extras "event_source", "push_id"). */
class DiscountActivity : IapActivity() {
    override fun createOffer(placement: Placement, origin: IAPOrigin): IapPremiumFragment =
        DiscountIapPremiumFragment.create(placement, origin)
}
