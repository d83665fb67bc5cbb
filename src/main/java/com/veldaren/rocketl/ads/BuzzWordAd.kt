package com.veldaren.rocketl.ads

import android.net.Uri
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler
import com.veldaren.rocketl.localsearch.base.SearchFeedItem
import cz.msebera.android.httpclient.Header
import org.json.JSONObject
import timber.log.Timber

/** A sponsored trending keyword of the feed server: a click opens clickUrl, a view counts at impressionUrl. */
data class BuzzWordAd(val keyword: String, val clickUrl: String?, val impressionUrl: String?) : SearchFeedItem {

    constructor(json: JSONObject) : this(json.optString("Keyword"), json.optString("ClickUrl").ifEmpty { null },
        json.optString("ImpressionUrl").ifEmpty { null })

    /** Calls the impression URL with where the keyword showed; [params] is an extra query string. */
    fun callImpression(eventSource: String, eventLocation: String, params: String) {
        val url = impressionUrl ?: return
        val uri = Uri.parse(url).buildUpon().appendQueryParameter("eventsource", eventSource)
            .appendQueryParameter("eventlocation", eventLocation).build().toString()
        client.get(if (params.isEmpty()) uri else "$uri&$params", object : TextHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {}
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, t: Throwable?) {
                Timber.i("buzz word impression failed: $keyword")
            }
        })
    }

    companion object {
        private val client = AsyncHttpClient()
    }
}
