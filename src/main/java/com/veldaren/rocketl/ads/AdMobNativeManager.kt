/*
 * Loads AdMob native ads for one placement and hands them to an AdManager.AdCallback. getAd
 * creates a PublishSubject that feeds the callback on the main thread. It then starts a timer that
 * builds an AdLoader and requests an ad at once and every two hours after that. Each loaded ad is
 * wrapped in AdMobAdUnit and pushed into the subject, and a load failure terminates the subject.
 * getAdUnitId picks the unit id from string resources by launcher flavour, placement, days since
 * install and SIM country, and it runs again on every load and listener event. destroy ends both
 * the subscription and the timer.
 */
package com.veldaren.rocketl.ads

import android.app.Application
import android.os.AsyncTask
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.experiments.ExperimentManager
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import timber.log.Timber

class AdMobNativeManager(
        val appContext: Application, val placement: Placement, val adMobImpressionUrl: String?) : AdManager() {

    /**
     * getAd replaces this subject on each call. Loaded ads and errors read this field at delivery
     * time, so a late ad goes to whichever subject is current.
     */
    internal var subject: PublishSubject<AdUnit>? = null
    /**
     * Subscription that forwards the subject's items to the caller's callback. destroy disposes
     * it.
     */
    private var subjectDisposable: Disposable? = null
    /**
     * Holds the refresh timer. getAd clears it before adding a new timer. After destroy it is
     * disposed, and RxJava disposes anything added to a disposed composite at once, so a getAd
     * after destroy starts no loads.
     */
    private val disposables = CompositeDisposable()
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * Kept so the next getAd can tell whether a request is still in flight.
     */
    private var adLoader: AdLoader? = null
    private val experimentManager: ExperimentManager = LauncherAppState.getInstance().experimentManager
    private val settingsItemPresenter: SettingsItemPresenter
    private val adMobNativeVideoCallbacks: AdMobNativeVideoCallbacks

    private val smsTrackingEventsHelper by lazy {
        SmsTrackingEventsHelper(FirebaseAnalytics.getInstance(appContext))
    }

    /**
     * Attaches analytics-logging video callbacks to a fetched ad. The unit id is fixed when the
     * class is constructed, so video events carry the id computed in init, even if later
     * getAdUnitId calls would return a different one.
     */
    private class AdMobNativeVideoCallbacks internal constructor(private val adUnitId: String?) {
        internal fun setVideoContentCallbacks(ad: AdUnit) {
            val mediaContent = ad.mediaContent
            val videoController = mediaContent?.videoController
            // Callbacks are only set when the ad has a video controller that reports video
            // content; image-only ads are left untouched.
            if (videoController != null && videoController.hasVideoContent()) {
                videoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                    override fun onVideoStart() {
                        Timber.d("Video Started")
                        Utils.trackEvent("admob_native_ad_video_started", adUnitId)
                    }

                    override fun onVideoPlay() {
                        Timber.d("Video Played")
                        Utils.trackEvent("admob_native_ad_video_played", adUnitId)
                    }

                    override fun onVideoPause() {
                        Timber.d("Video Paused")
                        Utils.trackEvent("admob_native_ad_video_paused", adUnitId)
                    }

                    override fun onVideoEnd() {
                        Timber.d("Video Ended")
                        Utils.trackEvent("admob_native_ad_video_ended", adUnitId)
                    }


                    override fun onVideoMute(muted: Boolean) {
                        Timber.d("Video Muted")
                        // The mute state is sent as the string "true" or "false" under the key
                        // isMuted.
                        val map = mapOf(Pair("isMuted", "${muted}"))
                        Utils.trackEvent("admob_native_ad_video_muted", adUnitId, map)
                    }
                }
            }
        }
    }

    /**
     * settingsItemPresenter must be assigned before getAdUnitId runs, because getAdUnitId reads
     * isAdFree and the stored SIM country from it.
     */
    init {
        settingsItemPresenter = SettingsItemPresenter.getInstance(appContext)
        adMobNativeVideoCallbacks = AdMobNativeVideoCallbacks(this.getAdUnitId(placement))
    }

    /**
     * Each call re-reads the days since install and the country, and it may record a
     * country-change event. This also happens on every listener callback below that passes
     * getAdUnitId(placement).
     */
    override fun getAdUnitId(placement: Placement): String? {
        val resources = appContext.resources
        var result: String? = ""
        // An ad-free messenger launcher gets the initial empty value back, without any resource
        // lookup or country tracking.
        if (LauncherUtils.isMessengerLauncher() && settingsItemPresenter.isAdFree) {
            return result
        }

        // Finance launcher only has one ad spec
        if (LauncherUtils.isFinanceLauncher()) {
            // Returned for every placement, before the days and country are looked up.
            return resources.getString(R.string.admob_news_tab_native_unit_id)
        }

        // Ad units depend on days since install and on the sim country
        val daysOut = AdMobUtility.getUserDaysOut(appContext)
        val country = AdMobUtility.getCountryLocation(appContext)
        // The country is turned into a string with a template before it is compared with the
        // stored value.
        trackCountryLocation("$country")

        when (placement) {
            Placement.APPS_DRAWER -> result = resources.getString(R.string.admob_apps_drawer_native_unit_id)
            Placement.NOTIFICATION_PANEL -> {
                if (LauncherUtils.isMessengerHomeLauncher()) {
                    // Picks a resource by days since install; for example, daysOut 3 falls in 2..5
                    // and yields the day2_to_day5 id. A negative value matches no range and
                    // returns the current result unchanged.
                    val admobId = when (daysOut) {
                        in 0..1 -> resources.getString(R.string.admob_notif_panel_native_unit_id_day0_to_day1)
                        in 2..5 -> resources.getString(R.string.admob_notif_panel_native_unit_id_day2_to_day5)
                        in 6..10 -> resources.getString(R.string.admob_notif_panel_native_unit_id_day6_to_day10)
                        in 11..14 -> resources.getString(R.string.admob_notif_panel_native_unit_id_day11_to_day14)
                        in 15..Long.MAX_VALUE -> resources.getString(R.string.admob_notif_panel_native_unit_id_day15p)
                        else -> result
                    }
                    return admobId
                } else {
                    result = resources.getString(R.string.admob_notif_panel_native_unit_id)
                }
            }
            Placement.NEWS_TAB -> result = resources.getString(R.string.admob_news_tab_native_unit_id)
            Placement.WEATHER_TAB -> result = resources.getString(R.string.admob_weather_tab_native_unit_id)
            Placement.SEARCH -> result = resources.getString(R.string.admob_search_native_unit_id)
            Placement.HOME_BUTTON_SEARCH -> result = resources.getString(R.string.admob_home_button_search_native_unit_id)
            Placement.STORE -> result = resources.getString(R.string.admob_store_native_unit_id)
            Placement.WALKTHROUGH -> result = resources.getString(R.string.walkthrough_native_ad_unit_id)
            // An experiment flag chooses between the CTA and the plain unique-content unit.
            Placement.UNIQUE_CONTENT -> result = if (LauncherAppState.getInstance().experimentManager.shouldShowCustomContentNativeAdUnitCta()) {
                resources.getString(R.string.admob_unique_content_native_unit_cta_id)
            } else {
                resources.getString(R.string.admob_unique_content_native_unit_id)
            }
            Placement.OAUTH_FALLBACK -> result = resources.getString(R.string.admob_oauth_fallback_native_unit_id)
            // Shares the unique-content unit id instead of having one of its own.
            Placement.SPORTS_SEARCH -> result = resources.getString(R.string.admob_unique_content_native_unit_id)
            Placement.ADMOB_NATIVE_INBOX -> {
                result = if (LauncherUtils.isMessengerHomeLauncher()) {

                    // Countries outside this list are collapsed to "other" before the resource
                    // name is built.
                    val acceptableAdmobNativeCountries = listOf("US", "BR", "NZ", "CA", "AU", "IN")

                    getInboxAdUnitIdByDaysOutAndCountry(
                            daysOut,
                            if (acceptableAdmobNativeCountries.contains(country)) country.toString() else "other"
                    )
                } else {
                    resources.getString(R.string.admob_native_inbox)
                }
            }
            else -> {
            }
        }
        return result
    }

    /**
     * Maps days since install to a bracket name, then resolves the name built from it. For
     * example, daysOut 3 with "BR" becomes day2to4 and the name admob_native_br_day2to4_inbox.
     * daysOut 7 with "other" becomes admob_native_other_day5p_inbox. Negative days fall back to
     * day0.
     */
    private fun getInboxAdUnitIdByDaysOutAndCountry(daysOut: Long, country: String): String? {
        val daysOutBracket = when (daysOut) {
            0L -> "day0"
            1L -> "day1"
            in 2..4 -> "day2to4"
            in 5..Long.MAX_VALUE -> "day5p"
            else -> "day0"
        }
        return AdMobUtility.getAdUnitForStrResource(appContext, makeNativeInboxStrResource(daysOutBracket, country))
    }

    /**
     * The country is lower-cased with Locale.ROOT so that the resource name does not change with
     * the device locale.
     */
    private fun makeNativeInboxStrResource(daysOut: String, country: String): String =
            "admob_native_${country.lowercase(Locale.ROOT)}_${daysOut}_inbox"

    /**
     * Sends admob_sim_country_location and saves the country only when it differs from the stored
     * value, so the event fires once per change rather than once per call.
     */
    private fun trackCountryLocation(country: String) {
        val adCountry = settingsItemPresenter.admobSimCountryLocation
        if (adCountry != country) {
            Utils.trackEvent("admob_sim_country_location", "$country")
            settingsItemPresenter.admobSimCountryLocation = country

        }
    }

    override fun recordImpression(adUnit: AdUnit) {

    }

    override fun getAd(callback: AdManager.AdCallback) {
        // If a request is still loading, its subject is dropped so that the ad it later yields
        // lands in the new subject created below.
        if (this.adLoader != null && this.adLoader!!.isLoading) {
            this.subject = null
            this.subjectDisposable?.dispose()
            this.subjectDisposable = null
            this.adLoader = null
        }
        this.subject = PublishSubject.create()
        // Items are observed on the main thread, so onAdFetched and onAdError run there even
        // though ads are emitted from a background task.
        this.subjectDisposable = this.subject!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { ad ->
                            callback.onAdFetched(ad)
                            // Video callbacks are attached after the caller has received the ad.
                            adMobNativeVideoCallbacks.setVideoContentCallbacks(ad)
                        },
                        { error ->
                            callback.onAdError(error)
                        })
        // The first load starts immediately, then repeats every 2 hours until destroy() or the
        // next getAd, which replaces this timer.
        this.disposables.clear()
        // interval(0, 2h) emits 0 at once, which triggers the first load; tick n comes about n × 2
        // hours later.
        this.disposables.add(Observable.interval(0, 2L, TimeUnit.HOURS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(getAdObserver()))
    }

    /**
     * The timer cannot be restarted after this; see the note on disposables.
     */
    override fun destroy() {
        this.subjectDisposable?.dispose()
        disposables.dispose()
        scope.cancel()
    }

    private fun getAdObserver(): DisposableObserver<Long> {
        return object : DisposableObserver<Long>() {
            override fun onNext(t: Long) {
                // Guards against a tick delivered after the observer was disposed.
                if (this.isDisposed) return
                // The placement key and, once an ad arrives, its details are written into this
                // map. Every listener event below sends it, so they report the fields of the most
                // recently fetched ad.
                val map: MutableMap<String, String> = experimentManager.configMap
                map.put("placement", placement.location)
                // A null id skips this tick only; the timer keeps running.
                val adUnitId = this@AdMobNativeManager.getAdUnitId(this@AdMobNativeManager.placement) ?: return
                val builder = AdLoader.Builder(this@AdMobNativeManager.appContext, adUnitId)

                builder.forNativeAd { nativeAd ->
                    AsyncTask.execute {
                        Timber.i("Fetched %s", nativeAd.headline)
                        val adResponseInfo: ResponseInfo? = nativeAd.responseInfo

                        // Null response info is written as the text "null" because of the string
                        // template.
                        map.put("ad_response_id", "${adResponseInfo?.responseId}")
                        map.put("ad_mediation_adapter_class_name", "${adResponseInfo?.mediationAdapterClassName}")

                        map.put("ad_headline", "${nativeAd.headline}")
                        map.put("ad_description", "${nativeAd.body}")
                        map.put("ad_cta", "${nativeAd.callToAction}")
                        map.put("ad_advertiser", "${nativeAd.advertiser}")
                        map.put("ad_price", "${nativeAd.price}")


                        Timber.i("Admob native ad details map $map")

                        AdMobUtility.trackAdResponseInfo(adResponseInfo)
                        // After a failure has terminated the subject, this onNext is ignored.
                        // Later ads then reach no callback until getAd is called again.
                        this@AdMobNativeManager.subject?.onNext(AdMobAdUnit(nativeAd, adMobImpressionUrl,
                                this@AdMobNativeManager))
                    }
                }

                builder.withAdListener(object : AdListener() {


                    override fun onAdOpened() {
                        super.onAdOpened()
                        Timber.i("Admob native ad opened")
                        Utils.trackEvent("admob_native_ad_opened", getAdUnitId(placement), map, false)
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        Timber.i("Recording Admob Impression")
                        val adUnitId = getAdUnitId(placement)
                        Utils.trackEvent("admob_native_ad_impression", adUnitId, map, false)

                        // Also reports the impression through the SMS tracking helper, created
                        // lazily on the first impression. checkExpEnabled is passed as true.
                        smsTrackingEventsHelper.trackEvent("admob_native_ad_impression", adUnitId, sameSessionEvent = false, checkExpEnabled = true)

                    }

                    /**
                     * Callback method called when an ad is loaded.
                     */
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        Timber.i("Admob native ad loaded")
                        Utils.trackEvent("admob_native_ad_loaded", getAdUnitId(placement), map, false)
                    }

                    /**
                     * Callback method called when the user closes the ad's overlay.
                     */
                    override fun onAdClosed() {
                        super.onAdClosed()
                        Timber.i("Admob native ad closed")
                        Utils.trackEvent("admob_native_ad_closed", getAdUnitId(placement), map, false)

                    }

                    /**
                     * Called when an ad is clicked
                     */
                    override fun onAdClicked() {
                        super.onAdClicked()
                        Timber.i("Admob ad clicked")
                        Utils.trackEvent("admob_native_ad_clicked", getAdUnitId(placement), map, false)

                        Timber.d("Clicked the ad ${map["ad_headline"]}")
                        val fbAnalytics = FirebaseAnalytics.getInstance(appContext)
                        // Besides Utils.trackEvent, the click is logged directly to Firebase
                        // Analytics with no parameters.
                        fbAnalytics.logEvent("admob_native_ad_clicked", null)


                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        super.onAdFailedToLoad(error)

                        val adResponseInfo: ResponseInfo? = error.responseInfo

                        // ad_id is the id captured when this tick started. The event's own id
                        // argument comes from a fresh getAdUnitId call.
                        val errorMap = mapOf(Pair("ad_id", adUnitId), Pair("error_code", "${error.code}"),
                                Pair("error_cause", "${error.cause}"),
                                Pair("error_message", error.message),
                                Pair("ad_response_id", "${adResponseInfo?.responseId}"),
                                Pair("ad_mediation_adapter_class_name", "${adResponseInfo?.mediationAdapterClassName}"))

                        Utils.trackEvent("admob_native_ad_failed_to_load", getAdUnitId(placement), errorMap)
                        AdMobUtility.trackAdResponseInfo(error.responseInfo)
                        val errorMsg = "AdLoader failed with error code ${error.code}"
                        Timber.e(errorMsg)
                        // onError terminates the subject, so this callback receives nothing more
                        // from it, and a later failure leaves the ended subject alone.
                        this@AdMobNativeManager.subject?.takeUnless { it.hasThrowable() }?.onError(Throwable(errorMsg))
                    }
                })

                val adOptions = AdMobNativeAdOptions.buildAdOptions(placement)
                builder.withNativeAdOptions(adOptions)
                // The loader is stored before loadAd so that a getAd made during this request sees
                // it as loading.
                this@AdMobNativeManager.adLoader = builder.build()
                val request = AdRequest.Builder().build()

                this@AdMobNativeManager.adLoader?.loadAd(request)
            }

            /**
             * Only logs; interval never completes or fails by itself.
             */
            override fun onError(t: Throwable) {
                Timber.e(" onError : %s", t.message)
            }

            override fun onComplete() {
                Timber.i( " onComplete")
            }

        }
    }

    private class AdMobNativeAdOptions {
        companion object {
            /**
             * Video starts muted, and the media aspect ratio depends on the placement.
             */
            fun buildAdOptions(placement: Placement): NativeAdOptions {

                val builder = NativeAdOptions.Builder()
                val videoOptions = VideoOptions.Builder()
                videoOptions.setStartMuted(true)
                builder.setVideoOptions(videoOptions.build())

                builder.setMediaAspectRatio(getMediaAspectRatio(placement))

                return builder.build()
            }

            /**
             * Only WALKTHROUGH accepts any aspect ratio; every other placement asks for landscape
             * media.
             */
            private fun getMediaAspectRatio(placement: Placement): Int {
                return when (placement) {
                    Placement.WALKTHROUGH -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY
                    else -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE
                }
            }

        }
    }
}
