// Stand-in for Google Mobile Ads native ads (not served): AdLoader fills a plain text ad locally, no ad network.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.VideoOptions

class NativeAd internal constructor(adUnitId: String, internal val listener: AdListener?) {
    abstract class Image {
        abstract val uri: Uri?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }

    val headline: String? = "Ad $adUnitId"
    val body: String? = "Sponsored content for $adUnitId"
    val callToAction: String? = "Open"
    val advertiser: String? = null
    val store: String? = null
    val price: String? = null
    val images: List<Image> = emptyList()
    val icon: Image? = null
    val mediaContent: MediaContent? = MediaContent()
    val responseInfo: ResponseInfo? = ResponseInfo.local(1)
}

class NativeAdOptions private constructor(val videoOptions: VideoOptions?, val mediaAspectRatio: Int) {
    companion object {
        const val NATIVE_MEDIA_ASPECT_RATIO_ANY = 1
        const val NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 2
    }

    class Builder {
        private var videoOptions: VideoOptions? = null
        private var ratio = NATIVE_MEDIA_ASPECT_RATIO_ANY
        fun setVideoOptions(options: VideoOptions) = apply { videoOptions = options }
        fun setMediaAspectRatio(ratio: Int) = apply { this.ratio = ratio }
        fun build() = NativeAdOptions(videoOptions, ratio)
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null
        private set

    fun setMediaContent(content: MediaContent?) {
        // The content is only stored and nothing is drawn, where the SDK's MediaView shows the
        // ad's media.
        mediaContent = content
    }
}

class AdChoicesView(context: Context) : FrameLayout(context)

/** Reports the impression once when first attached, and a click on its call-to-action view. */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var advertiserView: View? = null
    var iconView: View? = null
    var imageView: View? = null
    var priceView: View? = null
    var storeView: View? = null
    var mediaView: MediaView? = null
    var adChoicesView: AdChoicesView? = null
    private var ad: NativeAd? = null
    private var impressed = false

    fun setNativeAd(ad: NativeAd) {
        this.ad = ad
        // Only the call-to-action view reports clicks, and only if it was set before this call,
        // whereas the SDK tracks clicks on each registered asset view.
        callToActionView?.setOnClickListener { ad.listener?.onAdClicked() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ad?.takeUnless { impressed }?.let {
            impressed = true
            it.listener?.onAdImpression()
        }
    }
}
