/*
 * Turns each query into merged live suggestion lists. Apps are filtered on the calling thread and
 * the keyword request is made there too. History, contacts, messages and web suggestions are
 * looked up one after another on a shared background thread. The repository publishes each result
 * into its own LiveData, and this model merges them so the view gets one list per section, only
 * after every source of that section has answered once.
 */
package com.veldaren.rocketl.localsearch.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.localsearch.base.SearchFeedItem
import com.veldaren.rocketl.localsearch.data.repositories.SearchRepository
import java.util.concurrent.Executors

/**
 * Suggestions for the query typed in the search bar, from the search repository: sponsored
 * keywords; history, contacts and messages; installed apps and web suggestions.
 */
class SearchViewModel : ViewModel() {
    private val repository = SearchRepository.getInstance(LauncherApp.application)
    /**
     * Set with setValue in searchSuggestions, so searchSuggestions must be called on the main
     * thread.
     */
    private val apps = MutableLiveData<List<AppInfo>>()
    val liveDataAdp: LiveData<List<BuzzWordAd>> = repository.adpSuggestions
    /**
     * History rows come first, then contacts, then messages, because merge keeps the order of its
     * sources.
     */
    val liveDataHistory = merge(repository.historySuggestions, repository.contactSuggestions, repository.messagesSuggestions)
    val liveDataGoogle = merge(apps, repository.googleSuggestions)

    /** The three sources as one, updated when any of them changes. */
    fun <A, B, C> combineTuple(a: LiveData<A>, b: LiveData<B>, c: LiveData<C>): LiveData<Triple<A?, B?, C?>> =
        MediatorLiveData<Triple<A?, B?, C?>>().apply {
            // Each source sends its new value with the others' latest values, which stay null
            // until those sources emit.
            addSource(a) { value = Triple(it, b.value, c.value) }
            addSource(b) { value = Triple(a.value, it, c.value) }
            addSource(c) { value = Triple(a.value, b.value, it) }
        }

    /** The lists of [sources] in order, once each has one. */
    private fun merge(vararg sources: LiveData<out List<SearchFeedItem>>): LiveData<List<SearchFeedItem>> =
        MediatorLiveData<List<SearchFeedItem>>().apply {
            // Nothing is emitted until every source holds a list; after that, any change re-emits
            // the whole concatenation. For example, apps [A] and web [q, q1] give [A, q, q1].
            sources.forEach { source ->
                addSource(source) { if (sources.all { it.value != null }) value = sources.flatMap { it.value!! } }
            }
        }

    fun searchSuggestions(query: String) {
        apps.value = (LauncherApp.application as LauncherApp).appInfoList.orEmpty()
            .filter { it.title.contains(query, ignoreCase = true) }
        repository.getKeywords(query)
        lookups.execute {
            repository.getHistory(query)
            repository.getContacts(query)
            repository.getMessages(query)
            repository.getGoogleSuggestions(query)
        }
    }

    companion object {
        /**
         * One thread is shared by all instances, so a later query's lookups start only after an
         * earlier query's lookups have finished.
         */
        private val lookups = Executors.newSingleThreadExecutor()
    }
}
