// Stand-in for Google Mobile Ads rewarded ads (not served): loads locally, shows as a dialog, rewards when it is closed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

class RewardItem(val amount: Int, val type: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    /**
     * The reward comes on any dismissal of the dialog, where the SDK grants it only once the user
     * has earned it.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = showOn(activity) { listener.onUserEarnedReward(RewardItem(1, "reward")) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            ResponseInfo.main.post {
                ResponseInfo.noFill(adUnitId)?.let { callback.onAdFailedToLoad(it) } ?: callback.onAdLoaded(RewardedAd(adUnitId))
            }
        }
    }
}
