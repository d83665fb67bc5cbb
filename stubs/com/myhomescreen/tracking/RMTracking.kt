// Stand-in for the maker's tracking library (not served): events go to Logcat with the device's tracking data; GDPR consent is kept on the device.
package com.myhomescreen.tracking

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.rm.coreconfig.Config
import org.json.JSONObject
import java.util.Locale

interface MinifiedJsonCallback {
    fun onMinifiedJson(json: String)
}

interface GdprLocationCallback {
    fun onLocationDetermined(isInEuropeanEconomicArea: Boolean)
}

interface GdprConsentCallback {
    fun onConsentGranted()
    fun onConsentDenied()
    fun onConsentError(errorMsg: String)
}

class RMTracking(context: Context, private val app: Config.App) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("rm_tracking", Context.MODE_PRIVATE)

    /** The device and build data sent with every event; [refresh] is accepted for callers, the data is always read anew. */
    fun getDataMap(callback: (Map<String, String>) -> Unit, refresh: Boolean) {
        val map = linkedMapOf("app" to app.trackingName, "product" to app.productId)
        listOf("uuid" to app.uuid, "pubid" to app.pubId, "userclass" to app.userClass, "device" to app.device,
            "api" to app.apiLevel, "version" to app.versionName, "versioncode" to app.versionCode?.toString())
            .forEach { (k, v) -> if (v != null) map[k] = v }
        callback(map)
    }

    fun getMinifiedJsonData(callback: MinifiedJsonCallback, type: String?, refresh: Boolean) {
        getDataMap({ map ->
            val json = JSONObject(map)
            if (type != null) json.put("type", type)
            callback.onMinifiedJson(json.toString())
        }, refresh)
    }

    fun trackEvent(event: String, data: Map<String, String>) {
        getDataMap({ map -> Log.i(TAG, event + " " + JSONObject(map + data)) }, false)
    }

    fun isInEuropeanEconomicArea(callback: GdprLocationCallback) {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val country = tm?.simCountryIso?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country
        callback.onLocationDetermined(country.uppercase() in EEA)
    }

    fun hasGrantedGdprConsent(callback: GdprConsentCallback) {
        if (prefs.getBoolean(KEY_CONSENT, false)) callback.onConsentGranted() else callback.onConsentDenied()
    }

    /** Asks the user; the answer is stored and handed to [callback]. */
    fun requestGdprConsent(activity: Activity, callback: GdprConsentCallback) {
        try {
            AlertDialog.Builder(activity)
                .setMessage("Allow anonymous usage data to be collected?")
                .setPositiveButton("Allow") { _, _ -> prefs.edit().putBoolean(KEY_CONSENT, true).apply(); callback.onConsentGranted() }
                .setNegativeButton("Deny") { _, _ -> prefs.edit().putBoolean(KEY_CONSENT, false).apply(); callback.onConsentDenied() }
                .show()
        } catch (e: RuntimeException) {
            callback.onConsentError(e.message ?: e.toString())
        }
    }

    private companion object {
        const val TAG = "RMTracking"
        const val KEY_CONSENT = "gdpr_consent"
        val EEA = setOf("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO")
    }
}
