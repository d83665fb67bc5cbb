/*
 * Independent static helpers for the ad code. They log per-adapter details of an ad response as
 * tracking events, compute whole days since install, read the SIM country, and resolve ad unit
 * strings by resource name. They share no state and need no call order.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.ResponseInfo
import com.veldaren.rocketl.util.TrackingRetention
import com.veldaren.rocketl.util.Utils
import timber.log.Timber
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

class AdMobUtility {
    companion object {
        /**
         * Sends one tracking event per adapter response, each tagged with the shared responseId; a
         * null info sends nothing.
         */
        fun trackAdResponseInfo(info: ResponseInfo?) {
            info?.apply {
                val responseId = this.responseId
                val adapterResponses = this.adapterResponses
                for (adapterResponse in adapterResponses) {
                    val metaData = HashMap<String, String>()
                    val adapterClassName = adapterResponse.adapterClassName
                    metaData["adapter_name"] = adapterClassName
                    metaData["latency"] = adapterResponse.latencyMillis.toString()
                    // A missing adError is stored as the text "null" rather than being left out.
                    metaData["error"] = adapterResponse.adError?.toString().toString()
                    // A credential that is absent or not a String makes the cast throw. If pubId
                    // is set but placement_id is missing, pub_id is kept and the whole credentials
                    // map is added as well.
                    try {
                        metaData["pub_id"] = adapterResponse.credentials.get("pubId") as String
                        metaData["placement_id"] = adapterResponse.credentials.get("placement_id") as String
                    } catch (ex: Exception) {
                        metaData["credentials"] = adapterResponse.credentials.toString()
                    }
                    Utils.trackEvent("admob_adapter_response_info", responseId, metaData)
                }
            }
        }

        /**
         * Counts whole days, truncated, so 36 hours since install gives 1. It returns 0 when the
         * install time is unknown or lies in the future.
         */
        fun getUserDaysOut(context: Context): Long {
            val time = System.currentTimeMillis()
            val installTime = TrackingRetention.installTimeInMillis(context)
            val timeSinceInstall = if (installTime != null) time - installTime else return 0

            if (timeSinceInstall < 0) {
                Timber.d("Install time wasn't tracked")
                return 0
            }

            return TimeUnit.DAYS.convert(timeSinceInstall, TimeUnit.MILLISECONDS)
        }

        /**
         * Gives the SIM country code in upper case, for example "us" becomes "US", or null when
         * there is no TelephonyManager or no SIM country.
         */
        fun getCountryLocation(context: Context): String? {
            val tm = ContextCompat.getSystemService(context, TelephonyManager::class.java)
            var countryCode: String? = null
            tm?.let {
                countryCode = it.simCountryIso?.uppercase(Locale.ROOT)
            }
            Timber.d("Country location is $countryCode")
            return countryCode
        }

        fun getAdUnitForStrResource(context: Context, strResource: String):String{
            var adUnit = ""
            try {
                val resources = context.resources
                // getIdentifier returns 0 for an unknown name, getString(0) then throws, and the
                // catch turns that into an empty ad unit.
                val resourceId = resources.getIdentifier(strResource, "string", context.packageName)
                adUnit = resources.getString(resourceId)
                Timber.d("Ad unit resource id for $strResource is $resourceId with value $adUnit")
            } catch (e : Exception) {
                Timber.d("Unable to get ad unit resource id")
                e.printStackTrace()
                adUnit = ""
            }

            return adUnit;
        }
    }
}
