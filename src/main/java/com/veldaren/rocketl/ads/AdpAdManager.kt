/*
 * Fetches one ad of a placement from the ADP ad server and reports its impressions. getAd builds
 * the request URL from the address that serverUrl returns. On a successful answer it hands the
 * first object of the JSON array to the callback as an AdpAdUnit. An empty array, an unparsable
 * body or an HTTP failure reaches onAdError instead. destroy cancels any request still running for
 * the context.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager
import com.loopj.android.http.AsyncHttpResponseHandler
import com.veldaren.rocketl.util.Utils
import cz.msebera.android.httpclient.Header
import java.io.IOException
import org.json.JSONArray

/**
 * ADP ads of a placement from the ad server: GET <server>/ads?placement=<location> answers a JSON
 * array of ad objects (the keys AdpAdUnit reads); the first becomes the ad.
 */
class AdpAdManager(private val context: Context, val placement: Placement) : AdManager() {

    override fun getAd(callback: AdCallback) {
        val url = Uri.parse(serverUrl(context)).buildUpon().appendPath("ads")
            .appendQueryParameter("placement", placement.location).build().toString()
        client.get(context, url, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                val json = try {
                    // A null body is parsed as an empty string, which throws and so ends in
                    // onAdError; an empty array makes optJSONObject(0) return null, with the same
                    // result.
                    JSONArray(String(responseBody ?: ByteArray(0))).optJSONObject(0)
                } catch (e: Exception) {
                    null
                }
                if (json != null) callback.onAdFetched(AdpAdUnit(json, this@AdpAdManager))
                else callback.onAdError(IOException("No ADP ad for ${placement.location}"))
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                callback.onAdError(error ?: IOException("HTTP $statusCode"))
            }
        })
    }

    override fun recordImpression(adUnit: AdUnit) {
        // The impression filter is told first, with this manager's placement and the ad's id, and
        // the event is tracked after it.
        filter?.filter(AdPlacement(placement, adUnit.adId))
        Utils.trackEvent("adp_ad_impression", placement.location, mapOf("adId" to adUnit.adId.toString()))
    }

    override fun destroy() {
        client.cancelRequests(context, true)
    }

    companion object {
        /** The ad server's address: the "adp_server_url" setting, else [Utils.adpDomainUrl]. */
        fun serverUrl(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString("adp_server_url", null) ?: Utils.adpDomainUrl()
    }
}
