// Stand-in for Google Mobile Ads (not served): the core types the app calls; loads are local, no ad network.
package com.google.android.gms.ads

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.UUID

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String, val cause: AdError? = null) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain)"
}

class LoadAdError(code: Int, message: String, domain: String, cause: AdError?, val responseInfo: ResponseInfo?) :
    AdError(code, message, domain, cause)

class AdapterResponseInfo(val adapterClassName: String, val latencyMillis: Long, val adError: AdError?, val credentials: Bundle)

class ResponseInfo(val responseId: String?, val mediationAdapterClassName: String?, val adapterResponses: List<AdapterResponseInfo>) {
    companion object {
        internal fun local(latencyMillis: Long, error: AdError? = null): ResponseInfo {
            val adapter = "com.google.android.gms.ads.LocalAdapter"
            return ResponseInfo(UUID.randomUUID().toString(), adapter, listOf(AdapterResponseInfo(adapter, latencyMillis, error, Bundle())))
        }

        /** The stand-in's rule: any non-empty unit id fills, an empty one fails with no fill. */
        internal fun noFill(adUnitId: String): LoadAdError? = if (adUnitId.isNotEmpty()) null else
            LoadAdError(3, "No fill for an empty ad unit id", "com.google.android.gms.ads", null, local(0))

        internal val main = Handler(Looper.getMainLooper())
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

class VideoOptions private constructor(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true
        fun setStartMuted(muted: Boolean) = apply { startMuted = muted }
        fun build() = VideoOptions(startMuted)
    }
}

class VideoController {
    abstract class VideoLifecycleCallbacks {
        open fun onVideoStart() {}
        open fun onVideoPlay() {}
        open fun onVideoPause() {}
        open fun onVideoEnd() {}
        open fun onVideoMute(muted: Boolean) {}
    }

    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null

    /** The stand-in's ads are text and images only. */
    fun hasVideoContent() = false
}

class MediaContent {
    val videoController = VideoController()
}

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

/** Full-screen ads (interstitial, rewarded) show as a dialog over the activity. */
abstract class FullScreenAd internal constructor(val adUnitId: String) {
    val responseInfo: ResponseInfo = ResponseInfo.local(0)
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var paidListener: OnPaidEventListener? = null
    private var shown = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    protected fun showOn(activity: Activity, onDone: () -> Unit) {
        val callback = fullScreenContentCallback
        if (shown || activity.isFinishing) {
            callback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad was already shown or the activity is finishing", "com.google.android.gms.ads"))
            return
        }
        shown = true
        AlertDialog.Builder(activity).setTitle("Ad").setMessage(adUnitId)
            .setPositiveButton("Open") { _, _ -> callback?.onAdClicked() }
            .setOnDismissListener {
                onDone()
                callback?.onAdDismissedFullScreenContent()
            }.show()
        callback?.onAdShowedFullScreenContent()
        callback?.onAdImpression()
        // The paid event here always carries a value of zero in USD, where the SDK reports the
        // ad's estimated earnings.
        paidListener?.onPaidEvent(AdValue(0, "USD", 0))
    }
}
