/*
 * Loads and shows AdMob interstitials for one placement, starting the first load from the
 * constructor. A successful load stores the ad, sets isLoaded and attaches full-screen callbacks.
 * Dismissal or a failed show clears both, so the next show() goes back to loading. For
 * WALKTHROUGH, a failed load creates and fetches a NativeInterstitialManager, which show() uses
 * while no AdMob ad is ready. Every stage is reported through Utils.trackEvent, and the context
 * reference is cast to Activity at each use.
 */
package com.veldaren.rocketl.ads

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.ads.nativeAds.NativeInterstitialManager
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.experiments.ExperimentManager
import com.veldaren.rocketl.util.Utils

import java.lang.ref.WeakReference

import timber.log.Timber

class AdmobInterstitialManager(
    val contextReference: WeakReference<Context>,
    val placement: Placement
) {

    /**
     * Built lazily, on the first impression, so the Activity cast happens at that moment.
     */
    private val smsTrackingEventsHelper by lazy {
        SmsTrackingEventsHelper(
            FirebaseAnalytics.getInstance(
                contextReference.get() as Activity
            )
        )
    }

    private val experimentManager: ExperimentManager =
        LauncherAppState.getInstance().experimentManager

    /**
     * One request object is reused for every load.
     */
    val adRequest: AdRequest = AdRequest.Builder().build()

    /**
     * Resolved once at construction; when null, load() does nothing and show() can never display
     * an AdMob ad.
     */
    val adUnitId: String? =
        AdmobInterstitialManagerUtils(contextReference.get() as Activity).getAdUnitId(placement)

    private var interstitialAd: InterstitialAd? = null

    private var yahooInterstitialManager: NativeInterstitialManager? = null

    private var isLoaded = false


    /**
     * The init block runs after the property initializers above, so adUnitId and adRequest are
     * already set when the first load starts.
     */
    init {
        initializeInterstitialAd()
    }

    /**
     * show() does not wait for the load it starts; an ad that arrives later appears only on a
     * later show() call.
     */
    fun show() {
        if (isLoaded) {
            interstitialAd?.show(contextReference.get() as Activity)
        } else {
            load()

            if (placement == Placement.WALKTHROUGH) {
                // The fallback manager exists only if an earlier load failed, so before that this
                // call does nothing.
                yahooInterstitialManager?.show()
            }
        }
    }

    private fun initializeInterstitialAd() {
        load()
    }

    /**
     * The fallback manager is created once and reused; each load failure asks it to fetch again.
     */
    private fun loadYahooIfNeeded() {
        if (placement == Placement.WALKTHROUGH) {
            if (yahooInterstitialManager == null) {
                yahooInterstitialManager =
                    NativeInterstitialManager(contextReference.get() as Activity, placement)
            }
            yahooInterstitialManager?.fetchAd()
        }
    }

    /**
     * There is no check against isLoaded here, so a completed load replaces any ad stored earlier.
     */
    fun load() {
        adUnitId?.let {
            InterstitialAd.load(
                contextReference.get() as Activity,
                it,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)

                        Timber.i(
                            "Interstitial Failed to Load under code: ${adError.code}. " +
                                    "for placement: ${placement.location}"
                        )

                        loadYahooIfNeeded()

                        // Failure details are written as strings into the map returned by the
                        // experiment manager before the event is sent.
                        val configMap = experimentManager.configMap
                        configMap["placement"] = placement.location
                        configMap["error_code"] = "${adError.code}"
                        configMap["error_message"] = adError.message
                        configMap["error_cause"] = "${adError.cause}"
                        configMap["ad_response_id"] = "${adError.responseInfo?.responseId}"
                        configMap["ad_mediation_adapter_class_name"] = "${adError.responseInfo?.mediationAdapterClassName}"

                        Utils.trackEvent(
                            "admob_interstitial_ad_failed_to_load",
                            adUnitId,
                            configMap,
                            false
                        )
                        AdMobUtility.trackAdResponseInfo(adError.responseInfo)
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        super.onAdLoaded(interstitialAd)
                        // The loaded ad is kept until dismissed or failed to show, so repeated
                        // show() calls before that reuse it.
                        isLoaded = true
                        this@AdmobInterstitialManager.interstitialAd = interstitialAd

                        val configMap = experimentManager.configMap
                        configMap["placement"] = placement.location
                        configMap["ad_response_id"] = "${interstitialAd.responseInfo.responseId}"
                        configMap["ad_mediation_adapter_class_name"] = "${interstitialAd.responseInfo.mediationAdapterClassName}"

                        // Callbacks are attached right after the ad is stored, because
                        // associateFullScreenCallbacks sets them on the interstitialAd field.
                        associateFullScreenCallbacks(configMap)

                        Utils.trackEvent("admob_interstitial_ad_loaded", adUnitId, configMap, false)
                        AdMobUtility.trackAdResponseInfo(interstitialAd.responseInfo)
                        // Paid events send the currency, the value in micros and the precision
                        // type, all as strings.
                        interstitialAd.setOnPaidEventListener { adValue ->
                            val paramMap = HashMap<String, String>()
                            paramMap["currency"] = adValue.currencyCode
                            paramMap["value_micros"] = "${adValue.valueMicros}"
                            paramMap["precision_type"] = "${adValue.precisionType}"
                            Utils.trackEvent("admob_interstitial_ad_paid", adUnitId, paramMap)
                        }
                    }
                })
        }
    }

    /**
     * Each callback captures configMap, so later events carry the placement and response id from
     * the load that produced this ad.
     */
    private fun associateFullScreenCallbacks(configMap: HashMap<String, String>) {
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Utils.trackEvent(
                    "admob_interstitial_ad_closed",
                    interstitialAd?.adUnitId,
                    configMap,
                    false
                )
                // Clearing the ad and the flag sends the next show() back to load().
                interstitialAd = null
                isLoaded = false
            }

            override fun onAdShowedFullScreenContent() {
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // A spent ad is dropped as on dismissal, so the next show() loads a fresh one.
                interstitialAd = null
                isLoaded = false
            }

            override fun onAdClicked() {
                super.onAdClicked()
                Utils.trackEvent(
                    "admob_interstitial_ad_clicked",
                    interstitialAd?.adUnitId,
                    configMap,
                    false
                )
            }

            override fun onAdImpression() {
                super.onAdImpression()
                Utils.trackEvent(
                    "admob_interstitial_ad_impression",
                    interstitialAd?.adUnitId,
                    configMap,
                    false
                )
                // The impression is reported a second time through the SMS tracking helper, whose
                // lazy creation first happens here.
                smsTrackingEventsHelper.trackEvent("admob_interstitial_ad_impression",
                    adUnitId, configMap, false, false, true)
            }
        }
    }
}
