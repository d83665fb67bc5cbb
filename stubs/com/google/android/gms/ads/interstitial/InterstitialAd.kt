// Stand-in for Google Mobile Ads interstitials (not served): loads locally and shows as a dialog.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    fun show(activity: Activity) = showOn(activity) {}

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Context and request are ignored here, and any non-empty unit id fills after one post
            // to the main thread, with no network fetch.
            ResponseInfo.main.post {
                ResponseInfo.noFill(adUnitId)?.let { callback.onAdFailedToLoad(it) } ?: callback.onAdLoaded(InterstitialAd(adUnitId))
            }
        }
    }
}
