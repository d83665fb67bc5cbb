package com.veldaren.rocketl.ads

import android.app.Application

/** The AdMob native ads of a placement, through [AdMobNativeManager]. */
class AdMediationManager(appContext: Application, placement: Placement) : AdManager() {
    private val admob = AdMobNativeManager(appContext, placement, null)

    override fun getAdUnitId(placement: Placement) = admob.getAdUnitId(placement)

    override fun getAd(callback: AdCallback) = admob.getAd(callback)

    override fun recordImpression(adUnit: AdUnit) = admob.recordImpression(adUnit)

    override fun destroy() = admob.destroy()
}
