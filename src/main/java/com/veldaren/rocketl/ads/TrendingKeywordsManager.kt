/*
 * Fetches a placement's trending keywords from the feed server and broadcasts them to each
 * registered listener. fetchKeywords answers from the cache when one is held. Otherwise it
 * requests the keywords by location and format and caches the parsed list. clearCache makes the
 * next call go to the server again. Listeners sit in a copy-on-write list, so they may register or
 * leave while a broadcast runs.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.net.Uri
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler
import com.veldaren.rocketl.ads.placements.AdPlacementFormats
import cz.msebera.android.httpclient.Header
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

/**
 * Trending keywords of a placement from the feed server: GET <server>/keywords?location=L&format=F
 * answers a JSON array of {Keyword, ClickUrl, ImpressionUrl}; kept until clearCache.
 */
class TrendingKeywordsManager(private val context: Context, private val location: String, private val format: AdPlacementFormats) {
    private val listeners = CopyOnWriteArrayList<OnKeywordsLoadedListener>()
    private var cache: List<BuzzWordAd>? = null

    fun addCompletionListener(listener: OnKeywordsLoadedListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeCompletionListener(listener: OnKeywordsLoadedListener) {
        listeners.remove(listener)
    }

    fun clearCache() {
        cache = null
    }

    fun fetchKeywords() {
        // A cached list goes at once to every listener, and the method returns without a request.
        cache?.let { keywords -> return listeners.forEach { it.onKeywordsLoaded(keywords) } }
        val url = Uri.parse(FeaturedContentManager.serverUrl(context)).buildUpon().appendPath("keywords")
            .appendQueryParameter("location", location).appendQueryParameter("format", format.value).build().toString()
        client.get(url, object : TextHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                // Objects with an empty keyword are dropped. A body that fails to parse gives
                // null, so nothing is cached and listeners receive null.
                val keywords = try {
                    val array = JSONArray(responseString)
                    (0 until array.length()).map { BuzzWordAd(array.getJSONObject(it)) }.filter { it.keyword.isNotEmpty() }
                } catch (e: Exception) {
                    null
                }
                cache = keywords
                listeners.forEach { it.onKeywordsLoaded(keywords) }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, t: Throwable?) {
                // A failed request leaves the cache as it was and tells every listener null.
                listeners.forEach { it.onKeywordsLoaded(null) }
            }
        })
    }

    interface OnKeywordsLoadedListener {
        fun onKeywordsLoaded(keywords: List<BuzzWordAd>?)
    }

    companion object {
        private val client = AsyncHttpClient()
    }
}
