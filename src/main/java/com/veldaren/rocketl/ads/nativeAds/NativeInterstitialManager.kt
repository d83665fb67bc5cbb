/*
 * Loads an ADP ad for a placement and shows it as a dialog. fetchAd must come first: it stores the
 * ad and tells the listener whether the load succeeded or failed. show then uses the stored ad
 * once, records its impression and reports the ad as opened. Clicks and dismissal are reported
 * from the dialog. The label names the placement in tracked events and defaults to its location.
 */
package com.veldaren.rocketl.ads.nativeAds

import android.app.Activity
import android.app.AlertDialog
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdUnit
import com.veldaren.rocketl.ads.AdpAdManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.util.Utils

/** The app's own interstitial: an ADP ad of the placement, shown as a dialog over the activity. */
class NativeInterstitialManager(private val activity: Activity, placement: Placement, private val label: String = placement.location) {

    interface AdListener {
        fun onAdLoaded()
        fun onAdFailedToLoad(t: Throwable)
        fun onAdOpened()
        fun onAdClicked()
        fun onAdClosed()
    }

    private val adManager = AdpAdManager(activity, placement)
    private var ad: AdUnit? = null
    private var listener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun fetchAd() {
        adManager.getAd(object : AdManager.AdCallback {
            override fun onAdFetched(ad: AdUnit) {
                this@NativeInterstitialManager.ad = ad
                listener?.onAdLoaded()
            }

            override fun onAdError(t: Throwable) {
                ad = null
                Utils.trackEvent("native_interstitial_failed_to_load", label)
                listener?.onAdFailedToLoad(t)
            }
        })
    }

    /** Shows the fetched ad once, also over an activity that is finishing (the walkthrough's closing ad); without one, nothing happens. */
    fun show() {
        val ad = ad ?: return
        // Clearing the ad first means a second show does nothing until another fetchAd succeeds.
        this.ad = null
        AlertDialog.Builder(activity).setTitle(ad.headline).setMessage(ad.body)
            .setPositiveButton(ad.callToAction) { _, _ ->
                listener?.onAdClicked()
                // The listener hears of the click before the ad performs it.
                ad.performClick(activity)
            }
            .setOnDismissListener { listener?.onAdClosed() }
            .show()
        ad.recordImpression()
        Utils.trackEvent("native_interstitial_shown", label)
        listener?.onAdOpened()
    }
}
