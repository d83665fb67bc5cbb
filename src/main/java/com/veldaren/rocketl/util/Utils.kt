/*
 * Gathers app-wide helpers for analytics, price text, URL trimming, window styling and on-device
 * translation, all reached through the Utils singleton. trackEvent is the hub: it updates the
 * stored default-launcher state and merges experiment config, an optional browser label, the
 * source and caller data into one map. It then hands that map to the launcher tracker, first
 * fetching and caching a pseudo ID when none is stored. The only shared state is the mutex, which
 * serializes that first pseudo ID fetch. The formatSkuPriceByLocale overloads fall back on each
 * other, ending at the amount-and-currency form.
 */
package com.veldaren.rocketl.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.myhomescreen.tracking.MinifiedJsonCallback
import com.myhomescreen.tracking.RMTracking
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.eventracking.LauncherTracker
import com.veldaren.rocketl.settings.SettingsItemPresenter
import cz.msebera.android.httpclient.util.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import timber.log.Timber
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Currency
import java.util.HashMap
import java.util.Locale

object Utils {
    /**
     * Guards the read, fetch and store of the "pseudo_id" preference in trackEvent, so coroutines
     * started before any ID is saved fetch and write it one at a time.
     */
    private val mutex = Mutex()

    /**
     * Scales by the system display density and adds 0.5 before truncating, so the result rounds to
     * the nearest pixel; 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, returned as 26.
     */
    @JvmStatic
    fun convertDpToPixels(dp: Int): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    @JvmStatic
    @JvmOverloads
    fun launchDelayTrackEvent(event: String, eventSource: String? = null, eventData: Map<String, String>? = null, setCurrentBrowser: Boolean = false, delayInMillis: Long = 10000L) {
        // Each call starts its own scope that is bound to no lifecycle, so the delayed event still
        // fires after the caller is gone and nothing cancels it.
        CoroutineScope(Dispatchers.Default).launch {
            delay(delayInMillis)
            Timber.d("delayed event")
            trackEvent(event, eventSource, eventData, setCurrentBrowser)
        }
    }


    /**
     * Sends event with a map filled in this order: experiment config, then currentbrowser, then
     * EventSource, then eventData, so caller entries override config keys of the same name, and
     * UserPseudoId is written last. Any exception in the synchronous part is caught and printed,
     * so the caller never sees a failure.
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(event: String, eventSource: String? = null, eventData: Map<String, String>? = null, setCurrentBrowser: Boolean = false) {
        try {
            val application: LauncherApp = LauncherApp.application as LauncherApp
            val data = HashMap<String, String>()

            val launcherTracker = application.getAppComponent().launcherTracker
            // Track when the launcher has just become the default one
            if (DefaultLauncher.isDefaultLauncher(application)) {
                // Runs only when the default state differs from the stored one; setCurrentDefault
                // then records true, and "app_set_default" is sent with the settings' default
                // source and the browser label.
                if (DefaultLauncher.hasDefaultChanged(application)) {
                    DefaultLauncher.setCurrentDefault(application, true)
                    // add default cash for finance launcher
                    val launchSource = SettingsItemPresenter.getInstance(application).defaultSource
                    trackEvent("app_set_default", launchSource, null, setCurrentBrowser = true)
                    if (LauncherUtils.isFinanceLauncher()) {
                        // Finance builds grant a one-time bonus that the "default_2000_awarded"
                        // flag stops from repeating; for example, user_cash 10000 becomes 12000,
                        // and an unset or 10000 previous value is raised to 12000 in both
                        // user_asset_previous and user_start_cash.
                        var prefs = application.getSharedPreferences("com.myhomescreen.messenger.home.emoji.lite.prefs", Context.MODE_PRIVATE)
                        if (!prefs.getBoolean("default_2000_awarded", false)) {
                            val asset = prefs.getFloat("user_cash", 10000f)
                            val previous = prefs.getFloat("user_asset_previous", 0f)
                            if (previous == 0f || previous == 10000f) {
                                prefs.edit().putFloat("user_asset_previous", 12000f).apply()
                                prefs.edit().putFloat("user_start_cash", 12000f).apply()
                            }
                            trackEvent("app_set_default", launchSource, null, setCurrentBrowser = true)
                            prefs.edit().putFloat("user_cash", asset + 2000f).apply()
                            prefs.edit().putBoolean("default_2000_awarded", true).apply()
                            trackEvent("trading_simulator_default_cash_awarded", launchSource, null, setCurrentBrowser = true)
                        }
                    }

                    // Messenger builds move the device from the non-defaulter messaging topic to
                    // the defaulter topic.
                    if (LauncherUtils.isMessengerLauncher()) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("sms_non_defaulters")
                        FirebaseMessaging.getInstance().subscribeToTopic("sms_defaulters")
                    }
                }
            } else {
                DefaultLauncher.setCurrentDefault(application, false)
            }

            // The tracker's data map arrives through a callback; when it holds a uuid, Crashlytics
            // reports are tagged with it as user ID and custom key, along with the device
            // language.
            launcherTracker.tracker.getDataMap({ map ->
                val uuid = map["uuid"] as String?
                if (uuid != null) {
                    FirebaseCrashlytics.getInstance().setUserId(uuid)
                    FirebaseCrashlytics.getInstance().setCustomKey("uuid", uuid)
                    FirebaseCrashlytics.getInstance().setCustomKey("language", Locale.getDefault().language)
                }
            }, false)
            // Every experiment config entry is copied unchanged into the event data.
            val configMap = LauncherAppState.getInstance().experimentManager.configMap
            for (key in configMap.keys) {
                data[key] = configMap.getValue(key)
            }
            //set current browser
            if (setCurrentBrowser) {
                // Any failure while resolving the default app is printed and leaves currentbrowser
                // unset; a missing resolve info or an empty encoded label yields "not_found".
                try {
                    val info = DefaultLauncher.getDefaultResolveInfo(application)
                    if (info != null) {
                        val appLabel = info.loadLabel(application.packageManager).toString()
                        try {
                            // The label is URL-encoded as UTF-8, so spaces become "+" and other
                            // unsafe characters become percent escapes.
                            val browser = URLEncoder.encode(appLabel, "UTF-8")
                            if (browser != null && !TextUtils.isEmpty(browser)) {
                                data["currentbrowser"] = browser
                            } else {
                                data["currentbrowser"] = "not_found"
                            }
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                            data["currentbrowser"] = "not_found"
                        }
                    } else {
                        data["currentbrowser"] = "not_found"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (eventSource != null)
                data["EventSource"] = eventSource
            // putAll runs after config and EventSource, so caller data wins on duplicate keys.
            if (eventData != null && !eventData.isEmpty()) {
                data.putAll(eventData);
            }
            // Fetch the Pseudo ID from this device for our custom data
            val prefs = PreferenceManager.getDefaultSharedPreferences(application)
            // With an ID already stored, the event is sent at once on the calling thread;
            // otherwise it is sent later from an IO coroutine.
            val pseudoId = prefs.getString("pseudo_id", null)
            if (pseudoId != null) {
                data["UserPseudoId"] = pseudoId
                launcherTracker.eventTracking(event, data)
            } else {
                // Fetch the ID under a lock so only one coroutine stores the 'pseudo_id' preference, then track the event
                CoroutineScope(Dispatchers.IO).launch {
                    mutex.lock()
                    try {
                        // Reading again under the lock lets a coroutine that waited find the ID
                        // another one just stored, so it skips the fetch.
                        val storedPseudoId = prefs.getString("pseudo_id", null)

                        if (storedPseudoId != null) {
                            data["UserPseudoId"] = storedPseudoId
                            launcherTracker.eventTracking(event, data)
                        } else {
                            try {
                                // await suspends until the analytics app instance ID task
                                // completes and throws if it fails; storing the result lets later
                                // calls take the fast path.
                                val appInstanceId = FirebaseAnalytics.getInstance(application).appInstanceId.await()
                                prefs.edit().putString("pseudo_id", appInstanceId).apply()
                                data["UserPseudoId"] = appInstanceId
                                launcherTracker.eventTracking(event, data)
                            } catch (exception: Exception) {
                                // A failed fetch still sends the event, only without UserPseudoId,
                                // and stores nothing, so the next call tries again.
                                Timber.d("An issue occurred fetching pseudo ID: ${exception.message}")
                                // In case that the fetch fails, still track the event
                                launcherTracker.eventTracking(event, data)
                            }
                        }
                    } finally {
                        // Unlocking in finally keeps the mutex free even if tracking throws;
                        // otherwise every later fetch would wait forever.
                        mutex.unlock()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds search data the way trackEvent does, but without the pseudo ID, browser or
     * default-launcher steps. source goes under both searchType and event_source, and eventData,
     * applied last, overrides them. There is no try/catch, so tracker errors reach the caller.
     */
    @JvmStatic
    @JvmOverloads
    fun trackSearch(query: String, eventLocation: String?, source: String?, eventData: Map<String, String>? = null) {
        val data = HashMap<String, String>()
        val application: LauncherApp = LauncherApp.application as LauncherApp
        val launcherTracker: LauncherTracker = application.getAppComponent().launcherTracker

        val configMap = LauncherAppState.getInstance().experimentManager.configMap
        for (key in configMap.keys) {
            data[key] = configMap.getValue(key)
        }

        if (source != null) {
            data["searchType"] = source
            data["event_source"] = source
        }
        if (eventLocation != null) {
            data["event_location"] = eventLocation
        }
        if (eventData != null && !eventData.isEmpty()) {
            data.putAll(eventData);
        }

        launcherTracker.searchTracking(query, data)
    }

    @JvmStatic
    fun getTypeParam(callback: MinifiedJsonCallback?, type: String?) {
        val application: LauncherApp = LauncherApp.application as LauncherApp
        val rmTracking: RMTracking = application.getAppComponent().launcherTracker.tracker
        // callback must be non-null, since !! throws NullPointerException otherwise.
        rmTracking.getMinifiedJsonData(callback!!, type, false)
    }

    /**
     * Turns the tracker's data map into a query string for callback, starting with "&" when
     * withAmpersand is set and "?" otherwise; {a=1, b=2} becomes "?a=1&b=2". Values are appended
     * without URL encoding.
     */
    @JvmStatic
    @JvmOverloads
    fun getEventParams(withAmpersand: Boolean = false, callback: ParamsCallback) {
        val application = LauncherApp.application as LauncherApp
        val rmTracking = application.appComponent.launcherTracker.tracker
        rmTracking.getDataMap({ data: Map<String, String> ->
            val paramsStringBuilder = StringBuilder(if (withAmpersand) "&" else "?")
            for (key in data.keys) {
                paramsStringBuilder.append(key).append("=").append(data[key]).append("&")
            }
            // Drops the trailing "&"; with an empty map it drops the leading "?" or "&" instead,
            // so callback gets an empty string.
            paramsStringBuilder.deleteCharAt(paramsStringBuilder.length - 1)
            callback.onReady(paramsStringBuilder.toString())
        }, false)
    }

    @JvmStatic
    fun getDomainName(url: String): String {
        val isSecure: Boolean = url.startsWith("https://")
        val startTruncationIndex = url.indexOf('/', 8) // find the index of slash after https://
        var urlBase = if (startTruncationIndex != -1) url.substring(0, startTruncationIndex) else url
        var domain: String? = null
        try {
            domain = URI(urlBase).host
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
        if (domain != null && !domain.isEmpty()) {
            if (isSecure)
                domain = "https://" + domain
            else if (domain.startsWith("www."))
                domain = domain.substring(4)
            return domain
        }
        return urlBase
    }


    /**
     * The translucent flag must be cleared and the draw-backgrounds flag set for statusBarColor to
     * take effect. Setting systemUiVisibility to 0 drops every system UI flag at once, not only
     * the light status bar.
     */
    fun setStatusBarColor(activity: Activity, color: Int) {
        val w = activity.window
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.statusBarColor = color
        //clears system UI flags such as the light status bar
        w.decorView.systemUiVisibility = 0
        // The content frame's first child stops fitting system windows, and insets are requested
        // again so its layout is recomputed without status bar padding.
        val contentChild = (w.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        if (contentChild != null) {
            ViewCompat.setFitsSystemWindows(contentChild, false)
            ViewCompat.requestApplyInsets(contentChild)
        }
    }

    /**
     * Apply the locale to the given original value
     */
    fun formatSkuPriceByLocale(originalValue: String?, priceAmount: Double, currency: String): String {
        // originalValue is JSON holding price_amount_micros and price_currency_code. Micros are
        // divided by one million and rounded to two decimals, so 4990000 gives 4.99. That value
        // gets the default locale's currency format with its code removed and its symbol swapped
        // for the JSON currency's symbol. Null JSON or any exception falls back to the amount
        // overload.
        return try {
            originalValue?.let {
                val jsonObj = JSONObject(originalValue)
                val currencyCode = jsonObj.optString("price_currency_code")
                // An unknown or absent currency code makes Currency.getInstance throw, which lands
                // in the catch and its fallback.
                val priceCurrencyCode = currencySymbol(currencyCode)
                val value = String.format(Locale.US, "%.2f", jsonObj.optLong("price_amount_micros") / 1000000.0).toDouble()
                NumberFormat.getCurrencyInstance(Locale.getDefault()).format(value)
                        .replace(currentCurrency(), "").replace(currentCurrencySymbol(), priceCurrencyCode).trim()
            } ?: formatSkuPriceByLocale(priceAmount, currency)
        } catch (e: Exception) {
            formatSkuPriceByLocale(priceAmount, currency)
        }
    }

    /**
     * Apply the locale to the given original value
     */
    fun formatSkuPriceByLocale(originalValue: String?, defaultValue: String): String {
        // Parses and formats the same way as the overload above, but on null or any failure it
        // returns defaultValue unchanged.
        var formattedAmount = defaultValue
        originalValue?.let {
            try {
                val jsonObj = JSONObject(originalValue)
                val currencyCode = jsonObj.optString("price_currency_code")
                val priceCurrencyCode = currencySymbol(currencyCode)
                val value = String.format(Locale.US, "%.2f", jsonObj.optLong("price_amount_micros") / 1000000.0).toDouble()
                formattedAmount = NumberFormat.getCurrencyInstance(Locale.getDefault()).format(value)
                        .replace(currentCurrency(), "").replace(currentCurrencySymbol(), priceCurrencyCode).trim()
            } catch (exception: Exception) {
                //nothing else to do here, we keep the formattedAmount the way it was before and will use defaultValue as result
            }
        }
        return formattedAmount
    }

    /**
     * Formats [priceAmount] with the default locale's currency format, dropping the locale's
     * currency code and replacing the locale's currency symbol with [currency].
     *
     * Fallback is [currency] followed by the amount.
     */
    fun formatSkuPriceByLocale(priceAmount: Double, currency: String): String {
        return try {
            // currentCurrency and currentCurrencySymbol throw when the default locale has no
            // country, which sends the call to the fallback; "$" and 5.0 then give "$5.0".
            NumberFormat.getCurrencyInstance(Locale.getDefault()).format(priceAmount)
                    .replace(currentCurrency(), "").replace(currentCurrencySymbol(), currency).trim()
        } catch (e: Exception) {
            "" + currency + priceAmount
        }
    }

    /**
     * Returns the price of [originalValue] as a double rounded to two decimals, or [defaultValue]
     */
    fun convertSkuPriceToDouble(originalValue: String?, defaultValue: Double): Double {
        var initialValue = defaultValue
        originalValue?.let {
            try {
                val jsonObj = JSONObject(originalValue)
                // A missing price_amount_micros reads as 0 through optLong and gives 0.0; only
                // null or unparsable JSON keeps defaultValue.
                initialValue = String.format(Locale.US, "%.2f", jsonObj.optLong("price_amount_micros") / 1000000.0).toDouble()
            } catch (exception: Exception) {
                //nothing else to do here, we keep initialValue the way it was before and will use it as result
            }
        }
        return initialValue
    }

    /**
     * Throws IllegalArgumentException when the default locale has no country; every caller here
     * catches it.
     */
    private fun currentCurrency(): String = Currency.getInstance(Locale.getDefault()).currencyCode

    private fun currentCurrencySymbol(): String = Currency.getInstance(Locale.getDefault()).symbol

    /**
     * Throws for an unknown code; the symbol returned is the one shown in the default locale.
     */
    fun currencySymbol(currencyCode: String): String = Currency.getInstance(currencyCode).symbol


    /**
     * Detects the language of the first string only and translates every string from it into the
     * device language, passing results to callback in input order. Only pt, es and fr are mapped,
     * and any other language on either side becomes English, so German text on an Italian device
     * maps English to English. callback is skipped when the language is "und", already matches the
     * device, or any step fails.
     */
    fun translateTextToCurrentLanguage(text: Array<String>, lifecycle: Lifecycle? = null, callback: (text: List<String>) -> Unit) {
        var translator: Translator? = null;
        try {
            // Each translation goes in at its string's index; the count tells when all are in.
            val translatedValues = text.toMutableList()
            var translatedCount = 0
            val currentLanguage = Locale.getDefault().language
            val langId = LanguageIdentificationOptions.Builder().apply {
                this.setConfidenceThreshold(0.34f)
            }.build()
            val languageIdentifier = LanguageIdentification.getClient(langId)

            // An empty array makes first() throw; the outer catch handles it while translator is
            // still null.
            languageIdentifier.identifyLanguage(text.first()).addOnSuccessListener {
                if (it == "und")
                    return@addOnSuccessListener
                if (currentLanguage == it)
                    return@addOnSuccessListener
                val options = TranslatorOptions.Builder()
                options.setSourceLanguage(
                        when (it) {
                            "pt" -> TranslateLanguage.PORTUGUESE
                            "es" -> TranslateLanguage.SPANISH
                            "fr" -> TranslateLanguage.FRENCH
                            else -> TranslateLanguage.ENGLISH
                        }
                )
                options.setTargetLanguage(
                        when (currentLanguage) {
                            "pt" -> TranslateLanguage.PORTUGUESE
                            "es" -> TranslateLanguage.SPANISH
                            "fr" -> TranslateLanguage.FRENCH
                            else -> TranslateLanguage.ENGLISH
                        }
                )
                translator = Translation.getClient(options.build())
                // Registers translator as a lifecycle observer, so it is closed when that
                // lifecycle is destroyed.
                lifecycle?.addObserver(translator!!)
                // The model downloads only over Wi-Fi; a failed download closes the translator,
                // and callback never fires.
                val conditions = DownloadConditions.Builder()
                        .requireWifi()
                        .build()
                // Each string runs its own download check and translation, and
                // downloadModelIfNeeded has nothing to fetch once the model is present.
                for ((index, value) in text.withIndex()) {
                    translator?.let {
                        it.downloadModelIfNeeded(conditions).addOnSuccessListener {
                            translator!!.translate(value).addOnSuccessListener {
                                translatedValues[index] = it
                                // Results keep the input order whatever order they complete in.
                                // The callback fires once every string is translated, and the
                                // translator is closed after that.
                                if (++translatedCount == text.size) {
                                    callback(translatedValues)
                                    translator?.close()
                                }
                            }.addOnFailureListener { translator?.close() }
                        }.addOnFailureListener { translator?.close() }
                    }
                }
            }.addOnFailureListener { }
        } catch (exc: Exception) {
            // Closes a translator created before the exception, if there is one.
            translator?.close()
        }

    }

    @JvmStatic
    fun adpDomainUrl(): String {
        return "http://adp.example"
    }

    /**
     * Receives the query string built by getEventParams.
     */
    interface ParamsCallback {
        fun onReady(params: String)
    }
}
