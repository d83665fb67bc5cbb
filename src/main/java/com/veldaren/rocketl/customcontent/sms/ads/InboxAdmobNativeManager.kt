/*
 * Loads AdMob native ads for the inbox placement and hands them to a caller's AdCallback through a
 * PublishSubject that each getAdmobAd call replaces. getAdmobAd starts an interval. On each tick
 * the observer first tries to serve a not-yet-impressed ad from a static cache, then builds a new
 * AdLoader. The ads that loader delivers are added to the cache, and they go to the subject only
 * if the cache served nothing on that tick. An impression removes the ad from the cache, and
 * entries older than the experiment's cache time are dropped before each pick. destroy() ends the
 * subject subscription, the interval and the coroutine scope.
 */
package com.veldaren.rocketl.customcontent.sms.ads

import android.app.Application
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdMobAdUnit
import com.veldaren.rocketl.ads.AdMobUtility
import com.veldaren.rocketl.ads.AdUnit
import com.veldaren.rocketl.ads.Placement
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
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

class InboxAdmobNativeManager(val appContext: Application, val placement: Placement, val adMobImpressionUrl: String?) : AdManager() {


        private val experimentManager: ExperimentManager = LauncherAppState.getInstance().experimentManager
        /**
         * Callbacks read this field when they fire, not when they were created, so pushes from a
         * tick or a load go to whichever subject is current at that moment.
         */
        private var subject: PublishSubject<AdUnit>? = null
        private var subjectDisposable: Disposable? = null
        private val disposables = CompositeDisposable()
        private var adLoader: AdLoader? = null
        private val settingsItemPresenter: SettingsItemPresenter = SettingsItemPresenter.getInstance(appContext)
        /**
         * Built during construction through getAdUnitId, which also runs trackCountryLocation, so
         * creating a manager can already send the country tracking event.
         */
        private val adMobNativeVideoCallbacks = AdMobNativeVideoCallbacks(getAdUnitId(placement))
        private val smsTrackingEventsHelper: SmsTrackingEventsHelper by lazy {  SmsTrackingEventsHelper(FirebaseAnalytics.getInstance(appContext)) }
        /**
         * Runs on the main thread under its own Job; after destroy() cancels it, a launch never
         * runs its body, so later ads are neither cached nor delivered.
         */
        private val scope = CoroutineScope(Job() + Dispatchers.Main)

        companion object {
            // Static, so it is shared by every instance. The outer key is placement.name, the
            // inner key is the ad's load time in milliseconds, and the value pairs the response id
            // with the ad.
            val admobCacheByResponseId = HashMap<String, HashMap<Long, Pair<String, NativeAd>>>()
        }

        /**
         * Ads are served only through getAdmobAd, because picking from the cache needs a list
         * position.
         */
        override fun getAd(callback: AdCallback) {
            //no op
        }

        /**
         * position is captured by the tick observer; its parity steers which cached entry is
         * picked.
         */
        fun getAdmobAd(callback: AdCallback, position: Int) {
            //stop any ad loads in progress
            adLoader?.apply {
                if(isLoading) {//dispose of old subject
                    subject = null
                    subjectDisposable?.dispose()
                    subjectDisposable = null
                    adLoader = null
                }
            }

            subject = PublishSubject.create()
            // Results and errors reach the callback on the main thread; after one error the
            // subscription ends, and later pushes are ignored.
            subjectDisposable = subject!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        callback.onAdFetched(it)
                        adMobNativeVideoCallbacks.setVideoContentCallbacks(it)
                    }, {
                        callback.onAdError(it)
                    })

            val observer = getAdObserver(position)

            // The first tick runs at once and later ones every two hours. Each tick builds a new
            // loader, and the ticks stop when destroy() disposes them or the next call replaces them.
            disposables.clear()
            // clear() rather than dispose() keeps the composite usable for this add; destroy()
            // disposes it for good.
            disposables.add(Observable.interval(0, 2, TimeUnit.HOURS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribeWith(observer))
        }

        /**
         * Recomputed on every call, which happens on every tick and in every listener callback.
         * With the messenger-home launcher, daysOut 3 and country "FR", it yields
         * "admob_native_other_day2to4_inbox"; with "US" and daysOut 0 it yields
         * "admob_native_us_day0_inbox". Placements other than ADMOB_NATIVE_INBOX get "".
         */
        override fun getAdUnitId(placement: Placement) : String {
            val resources = appContext.resources
            val userDaysOut = AdMobUtility.getUserDaysOut(appContext)
            val countryLocation = AdMobUtility.getCountryLocation(appContext)
            trackCountryLocation(countryLocation.toString())
            return when (placement) {
                Placement.ADMOB_NATIVE_INBOX -> {
                    if (LauncherUtils.isMessengerHomeLauncher()) {
                        // Any country value outside these six codes is mapped to the shared
                        // "other" resource group.
                        getInboxAdUnitIdByDaysOutAndCountry(userDaysOut, if(!listOf("US", "BR", "NZ", "CA", "AU", "IN").contains(countryLocation)) "other" else countryLocation.toString())
                    } else {
                        resources.getString(R.string.admob_native_inbox)
                    }
                }
                else -> ""
            }
        }

        /**
         * Buckets are 0, 1, 2–4 and 5 or more; a negative daysOut falls to the else branch and
         * uses "day0".
         */
        private fun getInboxAdUnitIdByDaysOutAndCountry(daysOut: Long, countryLocation: String): String {
            val nativeInboxResourceId = makeNativeInboxStrResource(when {
                daysOut == 0L -> {
                    "day0"
                }
                daysOut == 1L -> {
                    "day1"
                }
                2L <= daysOut && daysOut < 5L -> {
                    "day2to4"
                }
                daysOut >= 5L -> {
                    "day5p"
                }
                else -> {
                    "day0" //default value
                }
            }, countryLocation)
            // Turning the built resource name into an ad unit id is left to AdMobUtility.
            return AdMobUtility.getAdUnitForStrResource(appContext, nativeInboxResourceId)
        }

        private fun makeNativeInboxStrResource(daysOutStrName: String, countryLocationStrName: String): String{
            // Locale.ROOT keeps "IN" lowercasing to "in" on every device locale; a Turkish locale
            // would otherwise produce a dotless i and a name that matches no resource.
            return "admob_native_${countryLocationStrName.lowercase(Locale.ROOT)}_${daysOutStrName}_inbox"
        }

        /**
         * Fires the event only when the value differs from the stored one, then stores it, so
         * repeated calls with the same country send nothing.
         */
        private fun trackCountryLocation(countryLocation: String) {
            if(settingsItemPresenter.admobSimCountryLocation != countryLocation) {
                Utils.trackEvent("admob_sim_country_location", countryLocation)
                settingsItemPresenter.admobSimCountryLocation = countryLocation
            }
        }

        /**
         * The static cache is left intact, so its ads stay available to other instances for the
         * same placement.
         */
        override fun destroy() {
            subjectDisposable?.dispose()
            disposables.dispose()
            scope.cancel()
        }

        /**
         * Returns the entry without removing it; removal happens only on impression or expiry. A
         * thrown exception is swallowed and gives null.
         */
        private fun getRandomAdFromCache(admobCache: HashMap<Long, Pair<String, NativeAd>>, position: Int): Pair<String, NativeAd>? {
            removeExpiredAds(admobCache)
            if (admobCache.size > 0) {
                var ad: Pair<String, NativeAd>? = null
                try {
                    val keys = ArrayList<Long>().apply {
                        addAll(admobCache.keys)
                    }
                    //odd positions pick from the keys after the first, even positions from the keys before the last; a single key serves both
                    val randomIndex = if (keys.size > 1) Random.nextInt(keys.size - 1) else 0
                    val randomKey = if (position % 2 == 1 && keys.size > 1) {
                        keys[randomIndex + 1]
                    } else {
                        keys[randomIndex]
                    }
                    ad = admobCache[randomKey]

                } catch (e: Exception) {

                }
                return ad
            }
            return null
        }

        /**
         * Timestamps are sorted ascending. The loop drops entries while they are older than the
         * cache time and stops at the first fresh one, since every later key is newer. The cache
         * time must be in milliseconds to match the keys. Example: cache time 3,600,000 at now
         * 10,000,000 removes key 5,000,000 (age 5,000,000) and keeps key 7,000,000 (age
         * 3,000,000).
         */
        private fun removeExpiredAds(admobCache: HashMap<Long, Pair<String, NativeAd>>?) {
            if (admobCache == null || admobCache.size <= 0) {
                return
            }

            val timestampKeys = ArrayList<Long>().apply {
                addAll(admobCache.keys)
            }
            timestampKeys.sort()

            val admobCacheTime = experimentManager.getInboxMessengerCacheTime()

            for (timestamp in timestampKeys) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - timestamp > admobCacheTime) {
                    admobCache.remove(timestamp)
                } else {
                    break
                }
            }
        }

        /**
         * Each tick gets its own configMap, shared by that tick's loader callbacks, so the ad
         * details written on load appear in that loader's later events.
         */
        private fun getAdObserver(position: Int) : DisposableObserver<Long> {
            return object : DisposableObserver<Long>() {
                override fun onNext(t: Long) {
                    // Guards against a tick that arrives after clear() or destroy() has disposed
                    // this observer.
                    if (isDisposed) {
                        return
                    }
                    val configMap = experimentManager.getConfigMap()
                    configMap["placement"] = placement.location

                    val adUnitId = getAdUnitId(placement)
                    var adFetchedFromCache = false
                    Timber.d("Getting an ad for position $position")
                    //check if we have an ad for this response id that is not yet impressed
                    val admobCache = admobCacheByResponseId[placement.name]
                    if (admobCache != null) {
                        val adFromCache = getRandomAdFromCache(admobCache, position)
                        if (adFromCache != null) {
                            Timber.d("Using cached ad for this response id ${adFromCache.first} as impression was not fired")
                            adFetchedFromCache = true
                            subject?.onNext(AdMobAdUnit(adFromCache.second, adMobImpressionUrl, this@InboxAdmobNativeManager))
                            // Completes only when no earlier loader is still loading. Here
                            // adLoader still refers to the previous tick's loader, because the new
                            // one is built below. Once completed, the subject ignores any further
                            // ad from later ticks.
                            if(adLoader?.isLoading != true){
                                subject?.onComplete()
                            }
                        }
                    } else {
                        Timber.d("Creating new map for admob cache by response id")
                        // On the first tick for a placement the cache is empty, so the load below
                        // is what reaches the callback.
                        admobCacheByResponseId[placement.name] = HashMap()
                    }

                    // Even when the cache served an ad, a fresh load still runs to refill the
                    // cache; adFetchedFromCache then keeps that new ad from being pushed.
                    Timber.d("Continuing to load an ad in this request")
                    if (adUnitId != null) {
                        adLoader = AdLoader.Builder(appContext, adUnitId).apply {
                            forNativeAd {
                                this@InboxAdmobNativeManager.scope.launch {
                                    Timber.i("Fetched %s", it.headline)
                                    val loadTime = System.currentTimeMillis()
                                    // A missing responseInfo gives the text "null" here, and that
                                    // text is cached and tracked as-is.
                                    val responseId = it.responseInfo?.responseId.toString()
                                    configMap["ad_response_id"] = responseId
                                    configMap["ad_mediation_adapter_class_name"] = it.responseInfo?.mediationAdapterClassName.toString()
                                    configMap["ad_headline"] = it.headline.toString()
                                    configMap["ad_description"] = it.body.toString()
                                    configMap["ad_cta"] = it.callToAction.toString()
                                    configMap["ad_advertiser"] = it.advertiser.toString()
                                    configMap["ad_price"] = it.price.toString()
                                    configMap["ad_load_time"] = loadTime.toString()

                                    Timber.i("Admob native ad details map $configMap")
                                    AdMobUtility.trackAdResponseInfo(it.responseInfo)

                                    // Keyed by load time in milliseconds, so two ads loaded in the
                                    // same millisecond leave only the later one in the cache.
                                    admobCacheByResponseId[placement.name]?.put(loadTime, Pair(responseId, it))
                                    if (!adFetchedFromCache) {
                                        Timber.d("Using newly loaded ad $responseId for position $position")
                                        subject?.onNext(AdMobAdUnit(it, adMobImpressionUrl, this@InboxAdmobNativeManager))
                                        if(adLoader?.isLoading != true) {
                                            subject?.onComplete()
                                        }
                                    }
                                }
                            }
                            withAdListener(object : AdListener() {
                                override fun onAdOpened() {
                                    super.onAdOpened()
                                    Timber.i("Admob native ad opened")
                                    Utils.trackEvent("admob_native_ad_opened", getAdUnitId(placement), configMap, false)
                                }

                                // Removes the cache entry whose key equals this tick's last
                                // recorded ad_load_time. If no ad was loaded on this tick, the key
                                // is null and nothing is removed.
                                override fun onAdImpression() {
                                    super.onAdImpression()
                                    Timber.i("Recording Admob Impression")
                                    val id = getAdUnitId(placement)
                                    val loadTime = configMap["ad_load_time"]?.toLong()
                                    admobCacheByResponseId[placement.name]?.remove(loadTime)
                                    Utils.trackEvent("admob_native_ad_impression", id, configMap, false)
                                    smsTrackingEventsHelper.trackEvent("admob_native_ad_impression", id, null, false, false, true)
                                }

                                override fun onAdLoaded() {
                                    super.onAdLoaded()
                                    Timber.i("Admob native ad loaded")
                                    Utils.trackEvent("admob_native_ad_loaded", getAdUnitId(placement), configMap, false)
                                }

                                override fun onAdClosed() {
                                    super.onAdClosed()
                                    Timber.i("Admob native ad closed")
                                    Utils.trackEvent("admob_native_ad_closed", getAdUnitId(placement), configMap, false)
                                }

                                override fun onAdClicked() {
                                    super.onAdClicked()
                                    Timber.i("Admob ad clicked")
                                    Utils.trackEvent("admob_native_ad_clicked", getAdUnitId(placement), configMap, false)
                                    Timber.d("Clicked the ad " + configMap["ad_headline"])
                                    FirebaseAnalytics.getInstance(appContext).logEvent("admob_native_ad_clicked", null)
                                }

                                override fun onAdFailedToLoad(error: LoadAdError) {
                                    super.onAdFailedToLoad(error)
                                    // Error details go into a separate map, so the configMap of
                                    // this tick is not changed by a failure.
                                    val errorMap = mapOf(Pair("ad_id", adUnitId),
                                            Pair("error_code", error.code.toString()),
                                            Pair("error_cause", error.cause.toString()),
                                            Pair("error_message", error.message),
                                            Pair("ad_response_id", error.responseInfo?.responseId.toString()),
                                            Pair("ad_mediation_adapter_class_name", error.responseInfo?.mediationAdapterClassName.toString()))
                                    Utils.trackEvent("admob_native_ad_failed_to_load", getAdUnitId(placement), errorMap)
                                    AdMobUtility.trackAdResponseInfo(error.responseInfo)

                                    val message = "AdLoader failed with error code ${error.code}"
                                    Timber.e(message)
                                    // An error ends the subject, so nothing from later ticks
                                    // reaches the callback; a subject already ended is left alone.
                                    subject?.takeUnless { it.hasComplete() || it.hasThrowable() }?.onError(Throwable(message))
                                }
                            })
                            // Options are rebuilt for every loader, so every load requests muted
                            // video and any media aspect ratio.
                            val adOptions = AdMobNativeAdOptions.buildAdOptions()
                            withNativeAdOptions(adOptions)
                        }.build()
                        val request = AdRequest.Builder().build()
                        adLoader?.loadAd(request)
                    }
                }

                /**
                 * The interval never completes on its own, so this only logs if the stream is
                 * ended elsewhere.
                 */
                override fun onComplete() {
                    Timber.i(" onComplete")
                }

                /**
                 * An error ending the interval is only logged; it does not reach the subject or
                 * the callback.
                 */
                override fun onError(e: Throwable) {
                    Timber.e(" onError : %s", e.message)
                }
            }
        }

    /**
     * Holds the ad unit id fixed at construction, so video events carry that id even if
     * getAdUnitId would now return a different one.
     */
    private class AdMobNativeVideoCallbacks(val adUnitId: String) {
        fun setVideoContentCallbacks(ad: AdUnit) {
            val mediaContent = ad.mediaContent
            // Callbacks are attached only when the ad has video content; otherwise the ad gets no
            // video tracking.
            val videoController = mediaContent?.videoController?.takeIf { it.hasVideoContent() }

            videoController?.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {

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

                override fun onVideoMute(isMuted: Boolean) {
                    Timber.d("Video Muted")
                    val map = mapOf(Pair("isMuted", isMuted.toString()))
                    // Unlike the other video events, this one also sends the mute state, as the
                    // text "true" or "false".
                    Utils.trackEvent("admob_native_ad_video_muted", adUnitId, map)
                }
            }
        }
    }

    /**
     * Supplies the shared native-ad options: video starts muted and any media aspect ratio is
     * accepted.
     */
    private object AdMobNativeAdOptions {
        fun buildAdOptions() : NativeAdOptions {
            return NativeAdOptions.Builder().apply {
                val videoOptions = VideoOptions.Builder()
                        .setStartMuted(true)
                        .build()
                setVideoOptions(videoOptions)
                setMediaAspectRatio(getMediaAspectRatio())
            }.build()
        }

        private fun getMediaAspectRatio(): Int {
            return NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY
        }
    }

}
