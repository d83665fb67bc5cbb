/*
 * Pages through the feed server's featured articles and counts each article's impression only
 * once. startFeed resets the page to 0 and loadMore advances it before calling load, so a feed
 * starts with startFeed. load hands each page's translated articles to the pagination listener.
 * The page number and the set of impressed content ids belong to one instance and are shared by
 * all its calls. The HTTP client is shared by all instances.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem
import com.veldaren.rocketl.views.adfeed.presenters.PaginationFeedController
import cz.msebera.android.httpclient.Header
import org.json.JSONArray
import timber.log.Timber

/**
 * Featured content of the feed server, a page at a time: GET <server>/featured?page=N[&topic=T]
 * answers a JSON array of articles (the keys FeaturedContent reads).
 */
class FeaturedContentManager {
    private var page = 0
    private val impressed = HashSet<String>()

    fun startFeed(listener: PaginationFeedController.OnPaginationListener, topic: String?) {
        page = 0
        load(listener, topic)
    }

    fun loadMore(listener: PaginationFeedController.OnPaginationListener, topic: String?) {
        page++
        load(listener, topic)
    }

    private fun load(listener: PaginationFeedController.OnPaginationListener, topic: String?) {
        val uri = Uri.parse(serverUrl(LauncherApp.application)).buildUpon().appendPath("featured")
            .appendQueryParameter("page", page.toString())
        // The topic parameter is added only when a topic is given; for example, page 2 with a null
        // topic requests featured?page=2.
        topic?.let { uri.appendQueryParameter("topic", it) }
        client.get(uri.build().toString(), object : TextHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                val added = ArrayList<FeedItem>()
                // A parse error partway through keeps the articles already read: a page whose
                // fourth object is malformed still delivers the first three.
                try {
                    val array = JSONArray(responseString)
                    for (i in 0 until array.length()) {
                        added.add(FeaturedContent(array.getJSONObject(i)).apply { translateArticle() })
                    }
                } catch (e: Exception) {
                    Timber.i(e)
                }
                // The listener hears back after success and after failure alike, with an empty
                // list when nothing could be parsed.
                listener.onMoreLoaded(added)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, t: Throwable?) {
                Timber.i("featured content page $page failed: $statusCode")
                listener.onMoreLoaded(emptyList())
            }
        })
    }

    /** Calls an article's impression URL the first time it shows. */
    fun callImpression(featuredContent: FeaturedContent) {
        val url = featuredContent.impressionUrl
        // add returns false for an id already in the set, so a repeated article, like a missing
        // URL, returns here without making a request.
        if (url.isNullOrEmpty() || !impressed.add(featuredContent.contentId)) return
        client.get(url, object : TextHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {}
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, t: Throwable?) {
                // Removing the id on failure lets the article's next showing try the impression
                // again.
                impressed.remove(featuredContent.contentId)
            }
        })
    }

    companion object {
        private val client = AsyncHttpClient()

        /** The feed server's address: the "feed_server_url" setting, else the default one. */
        @JvmStatic
        fun serverUrl(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString("feed_server_url", null) ?: "http://feed.example"
    }
}
