/*
 * Narrows the search placement's trending keywords to those that contain the latest typed query,
 * ignoring case, and passes them to every registered listener. getSuggestions stores the query and
 * asks the keyword manager to fetch. The answer comes back through onKeywordsLoaded. One instance
 * exists per process, built on the application context.
 */
package com.veldaren.rocketl.ads.suggestedsearch

import android.content.Context
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.ads.TrendingKeywordsManager
import com.veldaren.rocketl.ads.placements.AdPlacementFormats
import java.util.concurrent.CopyOnWriteArrayList

/** Sponsored keywords for a typed query: the search placement's keywords that contain it. */
class SuggestedSearchManager private constructor(context: Context) : TrendingKeywordsManager.OnKeywordsLoadedListener {
    private val keywords = TrendingKeywordsManager(context, Placement.SEARCH.location, AdPlacementFormats.KEYWORD_BLOCK)
    private val listeners = CopyOnWriteArrayList<OnSuggestedKeywordsListener>()
    @Volatile
    private var query = ""

    init {
        keywords.addCompletionListener(this)
    }

    fun register(listener: OnSuggestedKeywordsListener) {
        listeners.addIfAbsent(listener)
    }

    fun unregister(listener: OnSuggestedKeywordsListener) {
        listeners.remove(listener)
    }

    fun getSuggestions(query: String) {
        this.query = query
        keywords.fetchKeywords()
    }

    override fun onKeywordsLoaded(keywords: List<BuzzWordAd>?) {
        // The query is read when the keywords arrive, so the newest query filters them. An empty
        // query matches every keyword, and a null list yields none.
        val found = keywords.orEmpty().filter { it.keyword.contains(query, ignoreCase = true) }
        listeners.forEach { it.onLoaded(found) }
    }

    interface OnSuggestedKeywordsListener {
        fun onLoaded(buzzWordAds: List<BuzzWordAd>)
    }

    companion object {
        @Volatile
        private var instance: SuggestedSearchManager? = null

        fun getInstance(context: Context): SuggestedSearchManager = instance ?: synchronized(this) {
            // The second check under the lock means two threads arriving together build only one
            // instance.
            instance ?: SuggestedSearchManager(context.applicationContext).also { instance = it }
        }
    }
}
