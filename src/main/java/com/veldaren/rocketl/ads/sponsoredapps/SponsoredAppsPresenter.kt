/*
 * Loads sponsored apps from the feed server into the single instance and passes them to every
 * registered listener. Each successful fetchApps replaces the held list, turning each JSON object
 * into an AppInfo marked sponsored. Each app carries its icon URL and a view intent for its click
 * URL. reportImpressions tracks one event per held app, and disposeApps empties the list. Because
 * these calls share the list, impressions count whatever the last fetch loaded.
 */
package com.veldaren.rocketl.ads.sponsoredapps

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.ads.FeaturedContentManager
import com.veldaren.rocketl.util.Utils
import cz.msebera.android.httpclient.Header
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

/**
 * Sponsored apps from the feed server: GET <server>/apps answers a JSON array of
 * {Title, Package, IconUrl, ClickUrl}; each becomes a sponsored AppInfo that opens its ClickUrl.
 */
class SponsoredAppsPresenter private constructor() {
    private val client = AsyncHttpClient()
    private val listeners = CopyOnWriteArrayList<SponsoredAppsListener>()
    private var apps: List<AppInfo> = emptyList()

    fun addCompletionListener(listener: SponsoredAppsListener) {
        listeners.addIfAbsent(listener)
    }

    fun fetchApps() {
        val url = Uri.parse(FeaturedContentManager.serverUrl(LauncherApp.application)).buildUpon().appendPath("apps").build().toString()
        client.get(url, object : TextHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                apps = try {
                    val array = JSONArray(responseString)
                    (0 until array.length()).map { array.getJSONObject(it) }.map { json ->
                        AppInfo(json.optString("Title"), ComponentName(json.optString("Package"), "")).apply {
                            sponsored = true
                            iconUrl = json.optString("IconUrl")
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("ClickUrl")))
                        }
                    }
                } catch (e: Exception) {
                    // A body that fails to parse replaces the list with an empty one, and
                    // listeners are still told.
                    emptyList()
                }
                listeners.forEach { it.onSponsoredAppsLoaded(apps) }
            }

            // On an HTTP failure the held list stays as it was and listeners hear nothing.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, t: Throwable?) {}
        })
    }

    fun reportImpressions() {
        apps.forEach { Utils.trackEvent("app_sponsored_impression", "app_list", mapOf("suggested_app" to it.title.toString())) }
    }

    fun disposeApps() {
        apps = emptyList()
    }

    interface SponsoredAppsListener {
        fun onSponsoredAppsLoaded(sponsoredApps: List<AppInfo>)
    }

    companion object {
        @JvmStatic
        val instance: SponsoredAppsPresenter? by lazy { SponsoredAppsPresenter() }
    }
}
