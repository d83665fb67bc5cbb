/*
 * Shows the launcher's apps as RecyclerView rows, each bound from the mutable searchApps list.
 * setFeedApps has to run before anything counts or binds rows, because searchApps is lateinit. It
 * also starts the filter, which drops apps the launcher's app filter hides and swaps the result in
 * later on the main thread. update compares a new list with the current one by title and sends
 * item-level remove and insert notifications. A tap logs a sponsored event when the row's ad label
 * is showing, then starts the app's intent through the weakly held context.
 */
package com.veldaren.rocketl.views.adfeed.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.util.setTextSizeInDp
import java.lang.ref.WeakReference
import java.util.HashMap
import timber.log.Timber

/**
 * Rows are counted and bound from searchApps, which the filter replaces with the apps the launcher shows.
 */
class FeedAppsAdapter(context: Context) : RecyclerView.Adapter<FeedAppsAdapter.ViewHolder>(), Filterable {
    /**
     * The context is held weakly, so once it has been collected, sponsored icons are not loaded
     * and taps start nothing.
     */
    private var mContext: WeakReference<Context> = WeakReference(context)
    private val mLayoutInflater: LayoutInflater
    lateinit var searchApps: ArrayList<AppInfo>
    private val appFilter = object : Filter() {
        override fun performFiltering(sequence: CharSequence?): FilterResults? {
            val filter = LauncherAppState.getInstance().mAppFilter
            // Filter runs performFiltering on a worker thread, so this reads searchApps off the
            // main thread.
            val apps = searchApps
            // Without an app filter every app is shown
            val filteredApps = apps.filterTo(ArrayList<AppInfo>()) { info -> filter?.shouldShowApp(info.componentName) ?: true }
            return FilterResults().apply {
                count = filteredApps.size
                values = filteredApps
            }
        }

        override fun publishResults(sequence: CharSequence?, results: FilterResults?) {
            // This runs on the main thread and replaces the list with the filtered ArrayList built
            // in performFiltering.
            searchApps = results?.values as ArrayList<AppInfo>
            notifyDataSetChanged()
        }
    }

    init {
        mLayoutInflater = LayoutInflater.from(context)
    }

    override fun getFilter(): Filter {
        return appFilter
    }

    fun setFeedApps(searchApps: List<AppInfo>) {
        // The cast needs the caller to pass an ArrayList, and that same object is kept, so later
        // removals in update change the caller's list.
        this.searchApps = searchApps as ArrayList<AppInfo>
        Timber.i("searchApps $searchApps")
        // Filtering is asynchronous, so the next line first shows the unfiltered list until
        // publishResults swaps in the filtered one.
        filter.filter("")
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.search_apps_icon, parent, false)
        val holder = ViewHolder(view)
        holder.itemView.setOnClickListener { clicked ->
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            val appInfo = searchApps[position]
            // The ad label's visibility, set in onBindViewHolder, marks the row as sponsored.
            if (holder.adTv.visibility == View.VISIBLE) {
                val tags = HashMap<String, String>()
                tags["suggested_app"] = appInfo.title.toString()
                Utils.trackEvent("app_sponsored_tapped", "app_list", tags, false)
            }
            // The tag carries the app to startAppShortcutOrInfoActivity, which reads it back from
            // the view.
            clicked.tag = appInfo
            startAppShortcutOrInfoActivity(clicked)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val info = searchApps[i]
        if (info.sponsored) {
            mContext.get()?.let {
                try {
                    Glide.with(it)
                            .load(info.iconUrl)
                            .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(16)))
                            .into(holder.iv)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else {
            holder.iv.setImageBitmap(info.iconBitmap)
        }
        holder.tv.text = info.title
        if (LauncherUtils.isFinanceLauncher())
            holder.tv.setTextColor(Color.WHITE)
        // Holders are recycled, so the label is set on every bind to clear a previous sponsored
        // row's state.
        holder.adTv.visibility = if (info.sponsored) View.VISIBLE else View.GONE
    }


    override fun getItemCount(): Int {
        return searchApps.size
    }

    fun update(appInfos: List<AppInfo>) {
        if (appInfos.isEmpty()) {
            // An empty list replaces the current one outright; the cast needs it to be an
            // ArrayList.
            searchApps = appInfos as ArrayList<AppInfo>
            notifyDataSetChanged()
        } else {
            // Only the size and the first and last titles are compared. For example, [A,B,C]
            // against [A,X,C] counts as unchanged and nothing is applied.
            if (appInfos.size != searchApps.size
                    || appInfos[0].title != searchApps[0].title
                    || appInfos[appInfos.size - 1].title != searchApps[searchApps.size - 1].title) {
                val copyAppInfosOld = ArrayList(searchApps)
                copyAppInfosOld.forEach { existingApp ->
                    ///Remove Old App
                    if (!appInfos.any { it.title == existingApp.title }) {
                        // The index is searched again for each removal because earlier removals
                        // shift positions. After B is removed from [A,B,C], C sits at index 1.
                        for (index in 0 until searchApps.size) {
                            if (searchApps[index].title == existingApp.title) {
                                searchApps.removeAt(index)
                                notifyItemRemoved(index)
                                break
                            }
                        }
                    }
                }
                // New apps are appended at the end whatever their position in appInfos, and kept
                // apps stay in their current order.
                appInfos.forEach { newApp ->
                    ///Add New App
                    if (!copyAppInfosOld.any { it.title == newApp.title }) {
                        searchApps.add(newApp)
                        notifyItemInserted(itemCount - 1)
                    }
                }
            }
        }

    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val iv: ImageView = v.findViewById(R.id.search_app_iv)
        val tv: TextView = v.findViewById(R.id.search_app_tv)
        val adTv: TextView = v.findViewById(R.id.search_app_ad_tv)
        init {
            if(LauncherUtils.isAccessLauncher()){
                tv.setTextSizeInDp(16f)
            }
        }
    }

    private fun startAppShortcutOrInfoActivity(v: View) {
        val appInfo = v.tag as AppInfo
        val intent: Intent = appInfo.intent
                ?: throw IllegalArgumentException("Input must have a valid intent")
        val packageName = LauncherApp.application.packageName
        // A null data string becomes Uri.parse(""), so data is set to an empty Uri rather than
        // left null.
        intent.data = Uri.parse(intent.dataString ?: "")
        Timber.d("Opening Shortcut or InfoActivity: ${intent.dataString}")

        if (LauncherUtils.isPackageABrowser(packageName)) {
            val tags = HashMap<String, String>()
            val browserName = LauncherUtils.getBrowserName(packageName)
            tags["browser"] = browserName

            Utils.trackEvent("browser_opened", LauncherUtils.getClickSource(appInfo), tags, true)
        }
        if (packageName == "com.myhomescreen.messenger.home.emoji.lite" && "com.myhomescreen.messenger.home.emoji.lite.action.BROWSER" == intent.action) {
            Utils.trackEvent("generic_browser_opened", "globe_homepage")
        }
        try {
            mContext.get()?.startActivity(intent)
        } catch (e: Exception) {
            // Launch failures are logged and not rethrown.
            Timber.e(object : Exception(e) {})
        }
    }
}
