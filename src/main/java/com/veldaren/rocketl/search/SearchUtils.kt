package com.veldaren.rocketl.search

import android.content.Context
import android.net.Uri
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.settings.SettingsItemPresenter

/** The web search of the engine chosen in settings. */
object SearchUtils {
    /** Hands [callback] the search page URL for [query], tagged with where it was searched from. */
    @JvmStatic
    fun getSearchUrl(context: Context?, query: String, location: String, callback: (url: String) -> Unit) {
        val base = SettingsItemPresenter.getInstance(context ?: LauncherApp.application).enabledSearchEngine
        callback(base + Uri.encode(query) + "&location=" + Uri.encode(location))
    }
}
