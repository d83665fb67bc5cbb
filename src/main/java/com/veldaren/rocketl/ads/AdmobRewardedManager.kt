/*
 * Keeps one app-wide rewarded ad from the Google Mobile Ads SDK, held by the single instance that
 * get returns. initializeRewardedAd loads an ad for a placement and, when it arrives, tells each
 * registered listener it is loaded. showRewardedAd then shows that ad once and tells the listeners
 * of the reward. A later load replaces both the stored ad and the placement name. Showing must
 * follow a successful load, otherwise it returns false.
 */
package com.veldaren.rocketl.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.util.Utils

/** One rewarded ad for the app: loaded for a placement, shown on request; listeners hear of the load and the reward. */
class AdmobRewardedManager private constructor() {

    interface RewardAdListener {
        fun onRewardVideoFinished()
        fun onRewardVideoLoaded()
    }

    /**
     * Insertion-ordered and free of duplicates, so each listener is told once per event, in the
     * order it was added.
     */
    private val listeners = LinkedHashSet<RewardAdListener>()
    private var rewardedAd: RewardedAd? = null
    private var placement: String? = null

    fun addRewardedListener(listener: RewardAdListener) {
        listeners.add(listener)
    }

    fun removeRewardedListener(listener: RewardAdListener) {
        listeners.remove(listener)
    }

    fun initializeRewardedAd(context: Context, placement: String) {
        this.placement = placement
        val adUnitId = context.getString(R.string.admob_rewarded_unit_id)
        RewardedAd.load(context, adUnitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
                Utils.trackEvent("admob_rewarded_ad_loaded", placement)
                // Iterating over a copy lets a listener add or remove listeners from inside its
                // callback without breaking the loop.
                listeners.toList().forEach { it.onRewardVideoLoaded() }
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                rewardedAd = null
                Utils.trackEvent("admob_rewarded_ad_failed_to_load", placement, mapOf("error_code" to "${error.code}"))
            }
        })
    }

    /** Shows the loaded ad; false when none is loaded. */
    fun showRewardedAd(activity: Activity): Boolean {
        val ad = rewardedAd ?: return false
        // Cleared before showing, so the same ad is shown at most once and the next show needs a
        // new load.
        rewardedAd = null
        ad.show(activity) {
            Utils.trackEvent("admob_rewarded_ad_rewarded", placement)
            listeners.toList().forEach { it.onRewardVideoFinished() }
        }
        return true
    }

    fun destroyRewardedAd(context: Context) {
        rewardedAd = null
    }

    companion object {
        private val instance = AdmobRewardedManager()

        @JvmStatic
        fun get() = instance
    }
}
