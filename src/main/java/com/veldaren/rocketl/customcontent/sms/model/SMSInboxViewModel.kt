/*
 * Feeds a paged list of threads from an in-memory list. Each time the data source is created, load
 * reads every thread from the store. Load then applies the search query, marks pinned and slept
 * threads from the shared preferences, and moves pinned threads to the top. ListDataSource then
 * serves pages of 20 from that list.
 */
package com.veldaren.rocketl.customcontent.sms.model

import android.app.Application
import android.preference.PreferenceManager
import android.provider.Telephony
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.paging.PositionalDataSource
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl

/**
 * The inbox's conversations, newest first with the pinned ones on top, filtered by the search
 * query (recipients, last message or any message of the thread). Invalidate the list's data
 * source to reload it.
 */
open class SMSInboxViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Read only when a data source is created, so a new query shows up on the next reload.
     */
    private var query = ""

    val threadList: LiveData<PagedList<SMSThread>> = LivePagedListBuilder(object : DataSource.Factory<Int, SMSThread>() {
        // Each reload runs a full, blocking read of the store on whatever thread the paging
        // library calls create on.
        override fun create(): DataSource<Int, SMSThread> = ListDataSource(load(query))
    }, 20).build()

    fun updateFilterQuery(query: String) {
        // This only stores the query. The list keeps its old contents until the data source is
        // invalidated.
        this.query = query
    }

    private fun load(query: String): List<SMSThread> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(getApplication())
        // Pinned ids are stored separated by commas, while slept ids are separated by "#".
        val pinned = prefs.getString("sms_inbox_pinned", "")!!.split(",")
        val slept = prefs.getString("sms_inbox_sleep", "")!!.split("#")
        var threads = SMSInboxDataImpl(getApplication()).getThreads()
        if (query.isNotEmpty()) {
            // Finds the ids of threads whose SMS body contains the query anywhere, using LIKE
            // "%query%".
            val matching = getApplication<Application>().contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms.THREAD_ID),
                "body LIKE ?", arrayOf("%$query%"), null)?.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }.orEmpty()
            // A thread stays if any of its messages matched. It also stays if its recipients' text
            // plus its snippet, lowercased, contains the query.
            threads = threads.filter { it.id in matching || "${it.chatRecipients} ${it.msg}".lowercase().contains(query) }
        }
        threads.forEach { it.isPinned = it.id in pinned; it.isSlept = it.id in slept }
        // The sort is stable, so pinned threads come first and each group keeps its newest-first
        // order. For example, unpinned A (newest) and pinned B give B, A.
        return threads.sortedByDescending { it.isPinned }
    }
}

/** Pages through a list already read into memory. */
class ListDataSource<T : Any>(private val list: List<T>) : PositionalDataSource<T>() {
    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<T>) {
        // The start position and size come from the paging library's helpers, which keep the
        // initial load inside the list's bounds.
        val start = computeInitialLoadPosition(params, list.size)
        callback.onResult(list.subList(start, start + computeInitialLoadSize(params, start, list.size)), start, list.size)
    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<T>) {
        // The end is clamped to the list size, so the last page may be shorter than loadSize.
        callback.onResult(list.subList(params.startPosition, minOf(list.size, params.startPosition + params.loadSize)))
    }
}
