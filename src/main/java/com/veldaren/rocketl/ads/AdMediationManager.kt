package com.veldaren.rocketl.ads

import android.app.Application
import com.veldaren.rocketl.customcontent.sms.ads.InboxAdmobNativeManager

/** The AdMob native ads of a placement, through [AdMobNativeManager]. */
class AdMediationManager(private val appContext: Application, private val placement: Placement) : AdManager() {
    private val admob = AdMobNativeManager(appContext, placement, null)
    private var inbox: InboxAdmobNativeManager? = null

    /** An inbox ad row's ad, served from the inbox ads' cache when one not yet seen is there. */
    fun getInboxNativeAd(callback: AdCallback, position: Int) =
        (inbox ?: InboxAdmobNativeManager(appContext, placement, null).also { inbox = it }).getAdmobAd(callback, position)

    override fun getAdUnitId(placement: Placement) = admob.getAdUnitId(placement)

    override fun getAd(callback: AdCallback) = admob.getAd(callback)

    override fun recordImpression(adUnit: AdUnit) = admob.recordImpression(adUnit)

    override fun destroy() {
        admob.destroy()
        inbox?.destroy()
    }
}
