/*
 * Adapts the mobile ads SDK's custom interstitial event to NativeInterstitialManager.
 * requestInterstitialAd maps the server parameter to a Placement, builds a manager for the calling
 * activity, attaches a forwarder that passes manager callbacks to the SDK listener, and starts
 * loading; showInterstitial then displays that ad. The manager sits in a lateinit field, so
 * showInterstitial must come after a request.
 */
package com.veldaren.rocketl.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import com.veldaren.rocketl.ads.nativeAds.NativeInterstitialManager

import timber.log.Timber

class AppViewCustomEventInterstitial : CustomEventInterstitial {
    /**
     * Replaced on every request; reading it before the first request throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interstitialManager: NativeInterstitialManager

    override fun requestInterstitialAd(context: Context,
                                       listener: CustomEventInterstitialListener,
                                       serverParameter: String?,
                                       mediationAdRequest: MediationAdRequest,
                                       bundle: Bundle?) {
        Timber.d("requestInterstitialAd")

        // A missing bundle or a bundle without a label both give "unknown".
        val label = bundle?.getString("label") ?: "unknown"

        // Any unlisted or null server parameter falls back to APP_VIEW_CUSTOM_EVENT.
        val placement = when (serverParameter) {
            "inbox_tab_placement" -> Placement.UNIQUE_CONTENT
            "weather_tab_placement" -> Placement.WEATHER_TAB
            "walkthrough_placement" -> Placement.WALKTHROUGH
            "search_activity_placement" -> Placement.SEARCH
            "store_activity_placement" -> Placement.STORE
            "notification_panel_placement" -> Placement.NOTIFICATION_PANEL
            "news_tab_placement" -> Placement.NEWS_TAB
            else -> Placement.APP_VIEW_CUSTOM_EVENT
        }

        // The context must be an Activity, or this cast throws ClassCastException.
        interstitialManager = NativeInterstitialManager(context as Activity, placement, label)
        interstitialManager.setAdListener(NativeInterstitialEventForwarder(listener))
        interstitialManager.fetchAd()
    }

    override fun showInterstitial() {
        Timber.d("showInterstitial")
        interstitialManager.show()
    }

    /**
     * These lifecycle callbacks do nothing, so no manager cleanup happens here.
     */
    override fun onDestroy() {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }
}
