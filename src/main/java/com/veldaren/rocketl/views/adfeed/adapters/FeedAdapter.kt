/*
 * Binds a mixed list of FeedItem objects to RecyclerView rows, with six view types chosen by each
 * item's class. Article rows and keyword chips get click handlers that track an event and open a
 * URL. The apps and video rows each hold a nested horizontal RecyclerView with its own adapter. Ad
 * rows are FrameLayout slots that a new AdManager fills asynchronously on each bind. Every such
 * manager stays in adManagers until onDestroy destroys them, so the host calls onDestroy when the
 * feed is torn down.
 */
package com.veldaren.rocketl.views.adfeed.adapters

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdMobNativeManager
import com.veldaren.rocketl.ads.AdUnit
import com.veldaren.rocketl.ads.AdpAdManager
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.ads.FeaturedContent
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.ads.models.featuredVideos.FeaturedVideo
import com.veldaren.rocketl.keyboard.KeyboardUtils
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.adfeed.feeds.FeedAdAdp
import com.veldaren.rocketl.views.adfeed.feeds.FeedAdMediated
import com.veldaren.rocketl.views.adfeed.feeds.FeedApps
import com.veldaren.rocketl.views.adfeed.feeds.FeedBuzz
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem
import timber.log.Timber

/**
 * The feed's rows: trending keywords, the apps row, articles, videos and the two kinds of ad slot.
 * Articles and ADP ads open their click URL in the in-app browser; keywords open theirs.
 */
class FeedAdapter(
    private val activity: FragmentActivity,
    private val fragment: Fragment?,
    private val items: MutableList<FeedItem>,
    private val placement: Placement,
    private val listener: OnFeaturedContentListener,
    private val showApps: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Form without a fragment; showApps keeps its default of true.
     */
    constructor(activity: FragmentActivity, items: MutableList<FeedItem>, placement: Placement, listener: OnFeaturedContentListener) :
        this(activity, null, items, placement, listener)

    /**
     * Sent with click and impression events; stays "feed" until setEventSource is called.
     */
    private var eventSource = "feed"
    /**
     * Grows by one manager each time an ad row is bound, and is emptied only by onDestroy.
     */
    private val adManagers = ArrayList<AdManager>()

    fun setEventSource(eventSource: String) {
        this.eventSource = eventSource
    }

    /** Changes a row only if it is still in the list. */
    fun notifyItemChangedSafe(position: Int) {
        // Skips positions that went stale after the list shrank, such as a late callback for row 7
        // when only 5 rows remain.
        if (position in 0 until itemCount) notifyItemChanged(position)
    }

    fun onDestroy() {
        adManagers.forEach { it.destroy() }
        adManagers.clear()
    }

    override fun getItemCount() = items.size

    /**
     * Any other class gets the article type; onBindViewHolder fills that row only when the item is
     * a FeaturedContent.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is FeedAdAdp -> TYPE_ADP
        is FeedAdMediated -> TYPE_MEDIATED
        is FeedBuzz -> TYPE_BUZZ
        is FeedApps -> TYPE_APPS
        is FeaturedVideo -> TYPE_VIDEO
        else -> TYPE_ARTICLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Both ad types fall to the else branch: an empty full-width FrameLayout that loadAd fills
        // during binding.
        val view = when (viewType) {
            TYPE_ARTICLE -> inflater.inflate(R.layout.item_feed_article, parent, false)
            TYPE_BUZZ -> inflater.inflate(R.layout.item_feed_buzz, parent, false)
            // Apps and video rows share one layout whose root is a RecyclerView; it gets a
            // horizontal layout manager once per holder.
            TYPE_APPS, TYPE_VIDEO -> inflater.inflate(R.layout.item_feed_list, parent, false).also {
                (it as RecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            }
            else -> FrameLayout(activity).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
        }
        // A bare holder: binding looks views up on itemView every time instead of caching them.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // Each cast relies on onCreateViewHolder having built the view that matches
        // getItemViewType for this item.
        when (val item = items[position]) {
            is FeaturedContent -> bindArticle(view, item)
            is FeedBuzz -> bindBuzz(view as LinearLayout, item.buzzWords)
            is FeedApps -> (view as RecyclerView).apply {
                // With showApps false the row is hidden, but its nested adapter is still set.
                visibility = if (showApps) View.VISIBLE else View.GONE
                // Each bind creates a new nested adapter with its own copy of the apps list.
                adapter = FeedAppsAdapter(activity).apply { setFeedApps(ArrayList(item.apps)) }
            }
            is FeaturedVideo -> (view as RecyclerView).adapter = FeaturedVideosAdapter(activity, listOf(item))
            is FeedAdAdp -> loadAd(view as FrameLayout, AdpAdManager(activity, placement))
            is FeedAdMediated -> loadAd(view as FrameLayout, AdMobNativeManager(activity.application, placement, null))
        }
    }

    private fun bindArticle(view: View, item: FeaturedContent) {
        view.findViewById<TextView>(R.id.feed_article_title).text = item.title
        view.findViewById<TextView>(R.id.feed_article_description).text = item.description
        view.findViewById<TextView>(R.id.feed_article_source).text = item.displayUrl
        // Glide ties the image load to the activity's lifecycle.
        Glide.with(activity).load(item.imageUrl).into(view.findViewById<ImageView>(R.id.feed_article_image))
        view.setOnClickListener {
            listener.onFeaturedContentClick()
            Utils.trackEvent("featured_content_clicked", eventSource, mapOf("content_id" to item.contentId))
            // A null or empty click URL still counts the click, but nothing is opened.
            item.clickUrl?.takeIf { it.isNotEmpty() }?.let { openInBrowser(it) }
        }
        // Reported on every bind, so a row that is scrolled away and back is reported again.
        listener.onFeaturedContentShown(item)
    }

    private fun bindBuzz(row: LinearLayout, keywords: List<BuzzWordAd>) {
        // Removes the chips left from this row's previous item before adding the current ones.
        row.removeAllViews()
        keywords.forEach { ad ->
            val chip = LayoutInflater.from(activity).inflate(R.layout.item_feed_buzz_word, row, false) as TextView
            chip.text = ad.keyword
            chip.setOnClickListener {
                Utils.trackEvent("buzz_word_click", eventSource)
                ad.clickUrl?.let {
                    // Adds eventsource and eventlocation query parameters to the keyword's URL,
                    // then hands it to whatever app views that URI.
                    val uri = Uri.parse(it).buildUpon().appendQueryParameter("eventsource", eventSource)
                        .appendQueryParameter("eventlocation", placement.location).build()
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
            row.addView(chip)
            // An impression is recorded for each chip on every bind, with an empty third argument.
            ad.callImpression(eventSource, placement.location, "")
        }
    }

    private fun openInBrowser(url: String) {
        // Starts from the activity intent that KeyboardUtils returns, then sets the action and
        // data; the source extra carries the placement location.
        val intent = KeyboardUtils.getBrowserActivityForBigKeyboard(activity)
        intent.action = "com.myhomescreen.messenger.home.emoji.lite.action.BROWSER"
        intent.data = Uri.parse(url)
        intent.putExtra("source", placement.location)
        activity.startActivity(intent)
    }

    /** Fills an ad slot with the manager's ad; the slot stays empty when none comes. */
    private fun loadAd(slot: FrameLayout, manager: AdManager) {
        // Clears a recycled slot so the previous row's ad is not shown while the new one loads.
        slot.removeAllViews()
        adManagers.add(manager)
        manager.getAd(object : AdManager.AdCallback {
            override fun onAdFetched(ad: AdUnit) {
                val layout = LayoutInflater.from(activity).inflate(R.layout.item_feed_native_ad, slot, false)
                layout.findViewWithTag<TextView>("headlineView").text = ad.headline
                layout.findViewWithTag<TextView>("bodyView").text = ad.body
                // Replaces whatever the slot holds with the ad view that the AdUnit wraps.
                slot.removeAllViews()
                slot.addView(ad.wrapView(activity, layout, manager))
            }

            override fun onAdError(t: Throwable) {
                // Failures are only logged at info level.
                Timber.i(t)
            }
        })
    }

    interface OnFeaturedContentListener {
        fun onFeaturedContentClick()
        fun onFeaturedContentShown(featuredContent: FeaturedContent)
    }

    companion object {
        /**
         * The view type ids that getItemViewType returns; the values only need to be distinct.
         */
        const val TYPE_ARTICLE = 0
        const val TYPE_ADP = 1
        const val TYPE_MEDIATED = 2
        const val TYPE_BUZZ = 3
        const val TYPE_APPS = 4
        const val TYPE_VIDEO = 5
    }
}
