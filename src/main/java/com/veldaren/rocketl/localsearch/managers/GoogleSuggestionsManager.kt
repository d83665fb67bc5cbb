package com.veldaren.rocketl.localsearch.managers

import android.net.Uri
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.localsearch.model.SuggestionItem
import com.veldaren.rocketl.search.PreferenceManager
import org.json.JSONArray
import timber.log.Timber
import java.net.URL

/**
 * Web suggestions for a query: the query itself, then, when enabled in the search settings, the
 * completions of the suggest server (`suggest_server_url` setting, Google's by default).
 */
class GoogleSuggestionsManager {
    /** Blocks on the network; call off the main thread. */
    fun fetchSuggestions(query: String): List<SuggestionItem> {
        val suggestions = mutableListOf(SuggestionItem(query, "Search for \"$query\""))
        if (!PreferenceManager.getInstance(LauncherApp.application).googleSearchSuggestionsEnabled) return suggestions
        try {
            val base = android.preference.PreferenceManager.getDefaultSharedPreferences(LauncherApp.application)
                .getString("suggest_server_url", DEFAULT_URL)
            val connection = URL(base + Uri.encode(query)).openConnection().apply { connectTimeout = 3000; readTimeout = 3000 }
            // The answer is ["query", ["completion", ...]].
            val completions = JSONArray(connection.getInputStream().bufferedReader().use { it.readText() }).getJSONArray(1)
            for (i in 0 until completions.length()) {
                val text = completions.getString(i)
                if (text != query) suggestions.add(SuggestionItem(text, "Search for \"$text\""))
            }
        } catch (e: Exception) {
            Timber.i("no web suggestions: $e")
        }
        return suggestions
    }

    companion object {
        private const val DEFAULT_URL = "https://suggestqueries.google.com/complete/search?client=firefox&q="
    }
}
