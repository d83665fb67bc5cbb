/*
 * Adapts a Google Mobile Ads NativeAd into the app's AdUnit. The init block copies the ad's text,
 * image and media fields into the inherited properties, and wrapView later reads those properties
 * to fill a layout supplied by the caller. wrapView moves that layout into a NativeAdView, finds
 * its parts by tag or id, sets their text and visibility, and loads images with Glide. It then
 * registers the parts with the NativeAdView, binds the ad, and wraps everything in an AdUnitAdView
 * that carries this unit and the manager. The click and impression overrides are empty, so this
 * class does no click or impression work of its own.
 */
package com.veldaren.rocketl.ads

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.rm.adsconfig.admob.nativead.customevent.AdmobNativeCustomEvent

class AdMobAdUnit(private val nativeAd: NativeAd, impressionUrl: String?, adManager: AdManager): AdUnit(adManager) {

    /**
     * Field copies happen once here, so wrapView sees the ad as it was at construction. subject
     * duplicates headline, and hotspot duplicates body.
     */
    init {
        this.headline = nativeAd.headline
        this.advertiser = nativeAd.advertiser
        this.subject = nativeAd.headline
        this.body = nativeAd.body
        this.hotspot = nativeAd.body
        this.callToAction = nativeAd.callToAction
        // A null advertiser still yields a string, for example "adbmob-native-null", so ads
        // without an advertiser all share one id.
        this.adId = "adbmob-native-${nativeAd.advertiser}"
        // Only the first image's URI is kept; with no images, imageUrl stays null and wrapView
        // hides imageView.
        this.imageUrl = nativeAd.images.firstOrNull()?.uri?.toString()
        this.advertiserIconUrl = nativeAd.icon?.uri?.toString()
        this.store = nativeAd.store
        this.mediaContent = nativeAd.mediaContent
        type = AdUnit.Type.ADMOB
    }

    override fun wrapView(context: Context, view: View, adManager: AdManager): View {

        val adView = NativeAdView(context)

        //Remove original view from its parent to add it to the native ad view
        (view.parent as? ViewGroup)?.removeView(view)
        
        // The layout becomes child 0 of the NativeAdView, which the child check near the end
        // relies on.
        adView.addView(view, MATCH_PARENT, WRAP_CONTENT)

        // A tag missing from the layout gives null, and every later use is null-safe, so a layout
        // may leave out any of these parts.
        val headlineView = view.findViewWithTag<TextView>("headlineView")
        val bodyView = view.findViewWithTag<TextView>("bodyView")
        val adChoicesContainer = view.findViewWithTag<FrameLayout>("adChoicesContainer")
        val advertiserView = view.findViewWithTag<TextView>("advertiserView")
        val advertiserContainer = view.findViewWithTag<RelativeLayout>("advertiserContainer")
        val callToActionView = view.findViewWithTag<Button>("callToActionView")
        val priceView = view.findViewWithTag<TextView>("priceView")
        val storeView = view.findViewWithTag<TextView>("storeView")
        val adLabel = view.findViewWithTag<TextView>("adLabel")

        adLabel?.visibility = View.VISIBLE
        callToActionView?.visibility = View.VISIBLE

        // These three views are looked up by resource id rather than by tag, so layouts must use
        // exactly these ids.
        val iconView = view.findViewById<ImageView>(R.id.iconView)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        val mediaView = view.findViewById<MediaView>(R.id.mediaView)

        // The AdChoicesView is created only when the layout has a container for it; otherwise null
        // is later registered.
        val adChoicesView = adChoicesContainer?.let { AdChoicesView(context).apply { adChoicesContainer.addView(this, WRAP_CONTENT, WRAP_CONTENT) } } // Add  your 'AdChoicesView'

        // Hide headline, advertiser and advertiserContainer: if at least one is valid, display it
        // use whichever view is empty to display the non-empty view
        val validHeadline = !headline.isNullOrEmpty()
        headlineView?.visibility = if (validHeadline) View.VISIBLE else View.GONE
        if (validHeadline) {
            headlineView?.text = headline
        }
        val validAdvertiser = !advertiser.isNullOrEmpty() && advertiser?.contains("http", true) == false
        advertiserView?.visibility = if (validAdvertiser) View.VISIBLE else View.GONE
        advertiserContainer?.visibility = if (validAdvertiser) View.VISIBLE else View.GONE
        if (validAdvertiser) {
            advertiserView?.text = advertiser
        }
        // When exactly one is valid, advertiserView shows it. For example, headline "Sale" with a
        // null advertiser hides headlineView and shows "Sale" in advertiserView.
        if (validHeadline != validAdvertiser) {
            // Hide headline and show advertiser as if advertiser contains headline
            headlineView?.visibility = View.GONE
            advertiserView?.visibility = View.VISIBLE
            advertiserContainer?.visibility = View.VISIBLE
            advertiserView?.text = if (validHeadline && !validAdvertiser) headline else advertiser
        }
        // Finally, if both are invalid, I don't want layouts to appear blank so I hide headline and advertiserContainer
        if (!validHeadline && !validAdvertiser) {
            headlineView?.visibility = View.GONE
            advertiserContainer?.visibility = View.GONE
        }

        // Only null hides the body; an empty string still leaves bodyView visible with no text.
        val validBody = body != null
        bodyView?.visibility = if (validBody) View.VISIBLE else View.GONE
        if (validBody) {
            bodyView?.text = body
        }

        val validPrice = price != null
        priceView?.visibility = if (validPrice) View.VISIBLE else View.GONE
        if (validPrice) {
            bodyView?.text = price
        }

        val validStore = store != null
        storeView?.visibility = if (validStore) View.VISIBLE else View.GONE
        if (validStore) {
            storeView?.text = store
        }

        val validCallToAction = callToAction != null
        callToActionView?.visibility = if (validCallToAction) View.VISIBLE else View.GONE
        if (validCallToAction) {
            callToActionView?.text = callToAction
        }

        // A MediaView with media content takes precedence over the static image; in that case
        // imageView's visibility is left as the layout set it.
        var shouldDisplayImage = true

        mediaContent?.let { mediaContent ->
            if (mediaView != null) {
                mediaView.setMediaContent(mediaContent)
                shouldDisplayImage = false
            }
        }

        if (shouldDisplayImage) {
            val validImage = imageUrl != null
            imageView?.visibility = if (validImage) View.VISIBLE else View.GONE
            if (validImage && imageView != null) {

                // A destroyed or finishing Activity yields null, and the image is then skipped,
                // because Glide rejects such an Activity.
                val glideContext = validContextForGlide(context)
                if (glideContext != null) {
                    Glide.with(glideContext)
                        .load(imageUrl)
                        .apply(
                            RequestOptions()
                                .transform(
                                    CenterCrop(),
                                    RoundedCorners(30)
                                )
                        )
                        .into(imageView)
                }
            }
        }

        // The mutable property is copied to a local so the null check below smart-casts it to
        // String.
        val advertiserIconUrl = advertiserIconUrl
        // Icon priority is the advertiser icon, then the ad image (unless the custom event adapter
        // served the ad), then the bundled default drawable; icons use a 100 px corner radius,
        // versus 30 px for the main image.
        if (advertiserIconUrl != null && iconView != null) {

            val glideContext = validContextForGlide(context)
            if (glideContext != null) {
                Glide.with(glideContext)
                    .load(advertiserIconUrl)
                    .apply(
                        RequestOptions()
                            .transform(
                                CenterCrop(),
                                RoundedCorners(100)
                            )
                    )
                    .into(iconView)
            }
        } else if (iconView != null) {
            // Without an advertiser icon, use the ad image unless the ad came from the custom event
            if (imageUrl != null && nativeAd.responseInfo?.mediationAdapterClassName.toString().contains(
                    AdmobNativeCustomEvent::class.qualifiedName.toString()) != true) {

                imageUrl?.let { image ->

                    val glideContext = validContextForGlide(context)
                    if (glideContext != null) {
                        Glide.with(glideContext)
                            .load(image)
                            .apply(
                                RequestOptions()
                                    .transform(
                                        CenterCrop(),
                                        RoundedCorners(100)
                                    )
                            )
                            .into(iconView)
                    }
                }
            } else {
                // Default icon
                val glideContext = validContextForGlide(context)
                if (glideContext != null) {
                    Glide.with(glideContext)
                        .load(R.drawable.ic_native_ad_icon)
                        .into(iconView)
                }
            }
        }

        // All asset views are assigned before setNativeAd binds the ad to this NativeAdView; a
        // view still null here is registered as null.
        adView.bodyView = bodyView
        adView.adChoicesView = adChoicesView
        adView.advertiserView = advertiserView
        adView.callToActionView = callToActionView
        adView.headlineView = headlineView
        adView.iconView = iconView
        adView.imageView = imageView
        adView.priceView = priceView
        adView.storeView = storeView
        adView.mediaView = mediaView
        adView.setNativeAd(nativeAd)
        // Only the layout added at index 0 is meant to show, so any second child present after
        // binding is hidden.
        if(adView.childCount > 1) {
            adView.getChildAt(1)?.visibility = View.GONE
        }

        // The caller receives this outer wrapper, not the NativeAdView, so code handling the
        // returned view can reach the unit and manager through it.
        val adUnitAdView = AdUnitAdView(context)
        adUnitAdView.adUnit = this
        adUnitAdView.adManager = adManager
        adUnitAdView.addView(adView, MATCH_PARENT, WRAP_CONTENT)

        return adUnitAdView
    }

    override fun performClick(context: Context)  {

    }

    override fun recordImpression(manager: AdManager) {

    }

    /**
     * Non-Activity contexts, such as an Application, pass through unchanged; only null or a
     * destroyed or finishing Activity is rejected.
     */
    private fun validContextForGlide(context: Context?): Context? {
        if (context == null) {
            return null
        }
        if (context is Activity) {
            if (context.isDestroyed || context.isFinishing) {
                return null
            }
        }
        return context
    }

}
