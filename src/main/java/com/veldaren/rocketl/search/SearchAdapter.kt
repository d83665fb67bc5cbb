/*
 * Adapter that feeds a filterable list of mixed search rows, such as history entries, suggestions,
 * apps, sponsored keywords, messages and contacts, each drawn in the same two-line row with an
 * icon. Callers replace the rows through setItems, and getView then picks a bind method by the
 * item's runtime type to fill the title, subtitle and icon. The built-in filter never narrows the
 * rows: it reports the current list and empties it when the query is null or empty. All of these
 * read or change the one shared list. Construction also starts a background thread that deletes
 * day-old ".sgg" files from the cache directory.
 */
package com.veldaren.rocketl.search

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact
import com.veldaren.rocketl.localsearch.base.SearchFeedItem
import com.veldaren.rocketl.localsearch.model.HistorySuggestionItem
import com.veldaren.rocketl.localsearch.model.MessengerInAppSearchOptionsItem
import com.veldaren.rocketl.localsearch.model.SmsSearchItem
import com.veldaren.rocketl.localsearch.model.SuggestionItem

import java.io.File
import java.io.FilenameFilter
import java.lang.ref.WeakReference
import java.util.ArrayList

class SearchAdapter(context: Context) : BaseAdapter(), Filterable {
    /**
     * Held weakly, so the adapter does not keep the context alive; bind methods check get() and
     * skip or clear the icon once it has been collected.
     */
    private var mContext: WeakReference<Context> = WeakReference(context)
    /**
     * The single list behind getCount, getItem, getView, setItems and the filter, in display
     * order.
     */
    private var mSearchItems: MutableList<SearchFeedItem>? = ArrayList()
    private var mFilter: Filter = DummyFilter()
    /**
     * Captured once at construction and passed to getDrawable on API 21 and above, so theme
     * attributes inside the drawables resolve.
     */
    private val mTheme: Resources.Theme

    init {
        HistoryDatabase.getInstance(mContext.get())
        // The double-bang holds here because the constructor parameter still strongly references
        // the context during construction.
        mTheme = mContext.get()!!.theme
        PreferenceManager.getInstance(mContext.get()!!.applicationContext as Application).googleSearchSuggestionsEnabled

        //start thread to delete old cache files
        val c = mContext.get()
        c?.let {
            // The cache sweep runs on a plain background thread, so listing and deleting files
            // does not block the thread building the adapter; the lambda holds c strongly until it
            // finishes.
            Thread(Runnable { deleteOldCacheFiles(c) }).start()
        }
    }


    /**
     * Deletes ".sgg" files in the cache directory last modified more than one day ago. Example: at
     * now = 200,000,000 ms, latest is 113,600,000, so a file modified at 100,000,000 is deleted
     * and one at 150,000,000 is kept.
     */
    private fun deleteOldCacheFiles(context: Context) {
        val dir = File(context.cacheDir.toString())
        val files = dir.list(NameFilter())
        val latest = System.currentTimeMillis() - INTERVAL_DAY

        for (file in files!!) {
            val f = File(dir, file)
            if (latest > f.lastModified()) {
                f.delete()
            }
        }
    }

    private inner class NameFilter : FilenameFilter {
        /**
         * Matches by case-sensitive suffix only and ignores the directory argument.
         */
        override fun accept(dir: File, filename: String): Boolean {
            return filename.endsWith(".sgg")
        }
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    override fun getCount(): Int {
        // A null list counts as zero rows.
        return mSearchItems?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return mSearchItems!![position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view: View
        val holder: SuggestionHolder
        var searchFeedItem = mSearchItems!![position]

        // First use inflates the row and caches its three views in a holder stored in the tag;
        // recycled views reuse that holder. A recycled row keeps its old text, icon and
        // visibility, so each bind method sets the subtitle's visibility itself.
        if (convertView == null) {
            val inflater = LayoutInflater.from(mContext.get())
            view = inflater.inflate(R.layout.two_line_autocomplete, parent, false)

            holder = SuggestionHolder()
            holder.mTitle = view.findViewById(R.id.title)
            holder.mUrl = view.findViewById(R.id.url)
            holder.mImage = view.findViewById(R.id.suggestionIcon)

            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as SuggestionHolder
        }

        // An item matching none of these types is left showing whatever the recycled row last
        // held.
        when (searchFeedItem) {
            is HistoryItem -> bindHistory(holder, searchFeedItem)
            is SuggestionItem -> bindSuggestion(holder, searchFeedItem)
            is AppInfo -> bindApp(holder, searchFeedItem)
            is BuzzWordAd -> bindBuzz(holder, searchFeedItem)
            is SmsSearchItem -> bindMessage(holder, searchFeedItem)
            is FavoriteContact -> bindContact(holder, searchFeedItem)
            is HistorySuggestionItem -> bindHistorySuggestedItem(holder, searchFeedItem)
            is MessengerInAppSearchOptionsItem -> bindMessengerInAppSearchOptions(holder, searchFeedItem)
        }

        return view
    }

    private fun bindMessengerInAppSearchOptions(holder: SuggestionHolder, item: MessengerInAppSearchOptionsItem) {
        holder.mTitle!!.text = item.text
        // Hides the subtitle; the other bind methods set it VISIBLE again, which matters because
        // rows are recycled.
        holder.mUrl!!.visibility = View.GONE;
        holder.mImage!!.setImageResource(R.drawable.messages_icon)
    }

    private fun bindContact(holder: SuggestionHolder, contact: FavoriteContact) {
        holder.mTitle!!.text = contact.contactName
        holder.mUrl!!.text = contact.contactAddress

        val context = mContext.get()
        context?.let {
            // Resources.getDrawable(int, Theme) only exists from API 21, so older versions go
            // through ContextCompat instead.
            if (API < 21) {
                holder.mImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_person_gray_24dp))
            } else {
                val drawable = context.resources.getDrawable(R.drawable.ic_person_gray_24dp, mTheme)
                holder.mImage!!.setImageDrawable(drawable)
            }
        }

        holder.mUrl!!.visibility = View.VISIBLE
    }

    private fun bindMessage(holder: SuggestionHolder, item: SmsSearchItem) {
        holder.mTitle!!.text = item.message.body
        holder.mUrl!!.text = item.message.address

        val context = mContext.get()
        context?.let {
            if (API < 21) {
                holder.mImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sms_hotseat_icon))
            } else {
                val drawable = context.resources.getDrawable(R.drawable.ic_sms_hotseat_icon, mTheme)
                holder.mImage!!.setImageDrawable(drawable)
            }
        }

        holder.mUrl!!.visibility = View.VISIBLE
    }

    private fun bindBuzz(holder: SuggestionHolder, ad: BuzzWordAd) {
        holder.mTitle!!.text = ad.keyword
        // A fixed label, the same for every sponsored keyword row.
        holder.mUrl!!.text = "Sponsored Search"
        holder.mImage!!.setImageResource(R.drawable.ic_trending_up_black_24dp)
        holder.mUrl!!.visibility = View.VISIBLE
    }

    private fun bindApp(holder: SuggestionHolder, info: AppInfo) {
        holder.mTitle!!.text = info.title
        try {
            // Sponsored apps get a search prompt as subtitle, others "Installed"; for example a
            // sponsored app titled Maps shows Search for "Maps".
            if (!info.sponsored) {
                holder.mUrl!!.text = "Installed"
            } else {
                val url = "Search for \"" + info.title + "\""
                holder.mUrl!!.text = url
            }
            holder.mUrl!!.visibility = View.VISIBLE
            // The safe calls yield null when the context is gone, and setImageDrawable(null) then
            // clears the icon.
            holder.mImage?.setImageDrawable(mContext.get()?.resources?.getDrawable(R.drawable.ic_search, mTheme))

        } catch (e: PackageManager.NameNotFoundException) {
        }

    }

    private fun bindSuggestion(holder: SuggestionHolder, item: SuggestionItem) {
        holder.mTitle!!.text = item.text
        holder.mUrl!!.text = item.url

        val context = mContext.get()
        context?.let {
            if (API < 21) {
                holder.mImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_search))
            } else {
                holder.mImage!!.setImageDrawable(mContext.get()?.resources?.getDrawable(R.drawable.ic_search, mTheme))
            }
        }

        holder.mUrl!!.visibility = View.VISIBLE
    }

    private fun bindHistory(holder: SuggestionHolder, item: HistoryItem) {
        holder.mTitle!!.text = item.title
        holder.mUrl!!.text = item.url

        // The item's imageId is mapped onto one of three known icons; any other value falls back
        // to the bookmark border, so the initial ic_search is always replaced.
        var imageRes = R.drawable.ic_search
        when (item.imageId) {
            R.drawable.ic_bookmark_border -> imageRes = R.drawable.ic_bookmark_border
            R.drawable.ic_history -> imageRes = R.drawable.ic_history
            R.drawable.ic_search -> imageRes = R.drawable.ic_search
            else -> imageRes = R.drawable.ic_bookmark_border
        }

        val context = mContext.get()
        context?.let {
            if (API < 21) {
                holder.mImage!!.setImageDrawable(ContextCompat.getDrawable(context, imageRes))
            } else {
                holder.mImage!!.setImageDrawable(mContext.get()?.resources?.getDrawable(imageRes, mTheme))
            }
        }

        holder.mUrl!!.visibility = View.VISIBLE
    }

    private fun bindHistorySuggestedItem(holder: SuggestionHolder, item: HistorySuggestionItem) {
        holder.mTitle!!.text = item.historyKeyword
        holder.mUrl!!.text = item.historyUrl

        val context = mContext.get()
        context?.let {
            if (API < 21) {
                holder.mImage!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_history))
            } else {
                holder.mImage!!.setImageDrawable(mContext.get()?.resources?.getDrawable(R.drawable.ic_history, mTheme))
            }
        }

        holder.mUrl!!.visibility = View.VISIBLE
    }

    /**
     * Does not narrow the rows; it passes the current list through and only reacts to an empty
     * query.
     */
    inner class DummyFilter : Filter() {
        override fun performFiltering(sequence: CharSequence?): FilterResults {
            val results = FilterResults()

            // A null or empty query gives no rows. This runs on the filter's worker thread, so the
            // shared list is emptied in publishResults, on the UI thread that reads it.
            val empty = sequence == null || sequence.isEmpty()

            results.values = mSearchItems
            // For example, query "ab" with 5 rows reports 5, and an empty query reports 0 without
            // touching the list.
            results.count = if (empty) 0 else mSearchItems?.size ?: 0

            return results
        }

        override fun publishResults(sequence: CharSequence?, results: FilterResults) {
            try {
                // The clear is done here rather than in performFiltering because this method runs
                // on the UI thread that reads the list; exceptions from the clear or the notify
                // are swallowed.
                if (sequence == null || sequence.isEmpty()) {
                    mSearchItems?.clear()
                }
                notifyDataSetChanged()
            } catch (e: Exception) {
            }

        }

        /**
         * Gives the text that stands for a chosen row; types not listed, including the in-app
         * search option row, fall back to the fixed "No Matches Found" text.
         */
        override fun convertResultToString(resultValue: Any): CharSequence {
            return when (resultValue) {
                is BuzzWordAd -> resultValue.keyword
                is HistoryItem -> resultValue.url
                is HistorySuggestionItem -> resultValue.historyUrl
                is FavoriteContact -> resultValue.contactName
                is SmsSearchItem -> resultValue.message.body
                is SuggestionItem -> resultValue.text
                is AppInfo -> resultValue.title
                else -> "No Matches Found"
            }
        }

    }

    /**
     * Clears and notifies, then copies the given references into the shared list and notifies
     * again; null leaves the list empty. Later changes to the caller's list are not seen.
     */
    fun setItems(items: List<SearchFeedItem>?) {
        mSearchItems!!.clear()
        notifyDataSetChanged()
        if (items != null) {
            mSearchItems!!.addAll(items)
        }
        notifyDataSetChanged()
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    private inner class SuggestionHolder {
        internal var mTitle: TextView? = null
        internal var mUrl: TextView? = null
        internal var mImage: ImageView? = null
    }


    fun setOpenSource(openSource: String) {}

    fun setShowApps(showApps: Boolean) {}

    fun setShouldCallBuzzImpressions(shouldCallBuzzImpressions: Boolean) {}

    fun setShowADPSuggestions(showADPSuggestions: Boolean) {}

    companion object {
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000.
         */
        private val INTERVAL_DAY: Long = 86400000
        /**
         * Read once and used by the bind methods to choose between the two drawable-loading paths.
         */
        private val API = Build.VERSION.SDK_INT
    }
}
