// Stand-in for Google Mobile Ads' AdLoader (not served): fills native ads locally, no ad network.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/** Loads on the main thread's queue: one ad for a non-empty unit id, a no-fill error for an empty one. */
class AdLoader private constructor(private val adUnitId: String, private val onLoaded: NativeAd.OnNativeAdLoadedListener?, private val listener: AdListener?) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        ResponseInfo.main.post {
            isLoading = false
            val error = ResponseInfo.noFill(adUnitId)
            if (error != null) {
                listener?.onAdFailedToLoad(error)
            } else {
                onLoaded?.onNativeAdLoaded(NativeAd(adUnitId, listener))
                listener?.onAdLoaded()
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var listener: AdListener? = null
        fun forNativeAd(l: NativeAd.OnNativeAdLoadedListener) = apply { onLoaded = l }
        fun withAdListener(l: AdListener) = apply { listener = l }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(adUnitId, onLoaded, listener)
    }
}

