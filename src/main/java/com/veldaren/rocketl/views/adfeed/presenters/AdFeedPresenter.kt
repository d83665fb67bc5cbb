package com.veldaren.rocketl.views.adfeed.presenters

import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.ads.AdpAdManager
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.ads.FeaturedContent
import com.veldaren.rocketl.ads.FeaturedContentManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.ads.TrendingKeywordsManager
import com.veldaren.rocketl.ads.models.featuredVideos.DailyMotionResponse
import com.veldaren.rocketl.ads.models.featuredVideos.FeaturedVideo
import com.veldaren.rocketl.ads.placements.AdPlacementFormats
import com.veldaren.rocketl.ads.sponsoredapps.SponsoredAppsPresenter
import com.veldaren.rocketl.ads.videos.FeaturedVideosManager
import com.veldaren.rocketl.experiments.ExperimentManager
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.views.adfeed.feeds.FeedAdAdp
import com.veldaren.rocketl.views.adfeed.feeds.FeedAdMediated
import com.veldaren.rocketl.views.adfeed.feeds.FeedApps
import com.veldaren.rocketl.views.adfeed.feeds.FeedBuzz
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 *  Presenter (Model View Presenter pattern) for the ad feed.
 *  The Presenter class is used to coordinate between the View
 *  and the Model, with the goal of separating UI logic
 *  from business logic.
 *  @param adPlacement ad placement to be configured in the feed
 *  @param items list of FeedItems shown in the feed
 *  @param adFeedPresenterEvent interface AdFeedPresenterEvent to trigger
 *  events in the view from the Presenter.
 *  @param topic topic of the feed
 */
class AdFeedPresenter(private val adPlacement: Placement,
                      private var items: MutableList<FeedItem>,
                      private val adFeedPresenterEvent: AdFeedPresenterEvent?,
                      private var topic: String?) :
        TrendingKeywordsManager.OnKeywordsLoadedListener,
        SponsoredAppsPresenter.SponsoredAppsListener {
    /**
     * Read once at construction, so experiment changes made later do not affect this presenter.
     */
    private val experimentManager: ExperimentManager = LauncherAppState.getInstance().experimentManager

    // Trending keywords manager
    private var trendingKeywordsManager: TrendingKeywordsManager = TrendingKeywordsManager(LauncherApp.application, adPlacement.location, AdPlacementFormats.KEYWORD_BLOCK)
    /**
     * Set by refreshBuzzWords and consumed by the next onKeywordsLoaded, which then sends one
     * extra change notification.
     */
    private var onRefresh: Boolean = false
    /**
     * Assigned from an IO coroutine; reading it before the first fetch completes throws, which
     * addDailyMotionVideo catches and logs.
     */
    private lateinit var dailyMotionVideos:MutableList<FeaturedVideo>

    // Featured content manager
    private var featuredContentManager: FeaturedContentManager = FeaturedContentManager()

    /**
     * When true, the next featured content load places its batch after the FeedBuzz and FeedApps
     * items only, and marks its native ad with hideTime.
     */
    var onPanelSlide = false
    private var featuredContentLoaded = false

    private var sponsoredAppsPresenter: SponsoredAppsPresenter? = SponsoredAppsPresenter.instance
    private var mAppInfoList: MutableList<AppInfo> = ArrayList()

    /**
     * Null unless the native ADP experiment is on or this is the access launcher; all ad insertion
     * below is skipped when null.
     */
    private val nativeAdpAdHandler:AdPositionCounter?

    fun onFeaturedContentShown(featuredContent:FeaturedContent) {
        featuredContentManager.callImpression(featuredContent)
    }
    fun onAdFeedViewShown() {
        // The "cvhealth" topic never fetches or reports sponsored apps.
        if(topic!= "cvhealth") {
            sponsoredAppsPresenter?.fetchApps()
            sponsoredAppsPresenter?.reportImpressions()
        }
    }
    fun onAdFeedViewHidden() {
        sponsoredAppsPresenter?.disposeApps()
    }

    /**
     * Property initializers run before this block, so the three managers exist; the listeners are
     * added before configFeed so results from its fetches reach this presenter.
     */
    init {
        // Add this presenter as a completion listener
        // to the trendingKeywordsManager
        trendingKeywordsManager.addCompletionListener(this)

        // Add this presenter as a listener to receive notifications
        // when new sponsored apps are available
        sponsoredAppsPresenter?.addCompletionListener(this)

        AdpAdManager(LauncherApp.application!!, Placement.UNIQUE_CONTENT)
        // Begin data initialization
        configFeed()

        nativeAdpAdHandler = if(experimentManager.isFeedNativeAdpAdEnabled or LauncherUtils.isAccessLauncher()) {
            var freq = experimentManager.getFeedNativeAdpAdFrequency();

            // A non-positive frequency falls back to 6, e.g. a configured 0 gives an ad position
            // counter of 6.
            if(freq <= 0)
                freq = 6;

            AdPositionCounter(freq)
        }
        else {
            null
        }
    }

    // configures the feed when the presenter is created
    private fun configFeed() {
        loadBuzzWords()
        loadAppInfoList()
        loadFeaturedContent()
        loadDailyMotionVideos()
    }

    // requests the sponsored apps; the result arrives in onSponsoredAppsLoaded
    private fun loadAppInfoList() {
        if(topic!= "cvhealth") {
            sponsoredAppsPresenter?.fetchApps()
        }
    }

    private fun loadDailyMotionVideos() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res: DailyMotionResponse = FeaturedVideosManager.getApi().getFeaturedVideosPlaylist("")
                // On failure the previous list is kept and the error is only logged.
                dailyMotionVideos = res.videos as MutableList<FeaturedVideo>
            }
            catch(e:Exception) {
                Timber.i(e)
            }
        }
    }

    fun addDailyMotionVideo() {
        try {
            // The reload runs on an IO coroutine and this call does not wait, so the second check
            // usually still sees the empty list; the new videos serve a later call.
            if (dailyMotionVideos.isEmpty())
                loadDailyMotionVideos()
            if(dailyMotionVideos.isEmpty()) return

            // Each video is taken off the list, so it is added to the feed at most once.
            items.add(dailyMotionVideos.removeFirst())
            adFeedPresenterEvent?.notifyAdapterOfNewItem(false, items.size - 1, items)
        }
        catch(e:Exception) {
            Timber.i(e)
        }
    }

    fun refreshBuzzWords() {
        onRefresh = true
        trendingKeywordsManager.clearCache()
        loadBuzzWords()
    }

    // loads the buzz words from the trendingKeywordsManager
    fun loadBuzzWords() {
        // onKeywordsLoaded removes this listener after each delivery, so it is added again before
        // every fetch.
        trendingKeywordsManager.addCompletionListener(this)
        if(topic!= "cvhealth") {
            trendingKeywordsManager.fetchKeywords()
        }
    }

    private fun addMediatedAdUnit() {
        val adSlot = FeedAdMediated()
        items.add(adSlot)
        adFeedPresenterEvent?.notifyAdapterOfNewItem(false, items.size - 1, items)
    }

    fun loadApps() {
        val app = LauncherApp.application as LauncherApp
        val installedApps = app.appInfoList
        val sortedApps = ArrayList(installedApps)

        // Sort first by name
        sortedApps.sortWith(Comparator { appInfo, appInfo1 -> appInfo.title.toString().compareTo(appInfo1.title.toString()) })
        val iterator = sortedApps.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().sponsored) iterator.remove()
        }
        sortedApps.addAll(0, mAppInfoList)
        val position = indexOfFeedApps(items)
        if (position > -1) {
            val item = items[position] as FeedApps
            item.apps = sortedApps
            adFeedPresenterEvent?.notifyAdapterOfChange(position, items)
        } else {
            val feedBuzzIndex = indexOfFeedBuzz(items)
            // With no FeedBuzz the index is -1, so FeedApps goes in at position 0.
            items.add(feedBuzzIndex + 1, FeedApps(sortedApps))
            adFeedPresenterEvent?.notifyAdapterOfNewItem(false, feedBuzzIndex + 1, items)
        }
    }

    // this is used for finding the feed buzz index from our list
    private fun indexOfFeedBuzz(items: List<FeedItem>): Int {
        for(i in items.indices) {
            if(items[i] is FeedBuzz) return i
        }
        return -1
    }

    // this is used for finding our apps index
    private fun indexOfFeedApps(items: List<FeedItem>): Int {
        for(i in items.indices) {
            if(items[i] is FeedApps) return i
        }
        return -1
    }

    // removes items from the end of the list until only the first two remain
    fun clearFeaturedContent() {
        // With two or fewer items this is zero or negative and nothing is removed.
        val toRemove = items.size - 2
        for(i in 0 until toRemove) {
            items.removeAt(items.size - 1)
            adFeedPresenterEvent?.notifyAdapterOfRemovedItem(items.size, items)
        }
    }

    fun onLoadMore() {
        featuredContentManager.loadMore(object : PaginationFeedController.OnPaginationListener {
            // Implemented the onMoreLoaded method from
            // the PaginationFeedController interface
            override fun onMoreLoaded(added: List<FeedItem>) {
                // We want to add our content at the bottom
                if(added.isNotEmpty()) {
                    val batch = added.toMutableList()
                    nativeAdpAdHandler?.let { adp ->
                        val adPosition = adp.getNextAdPosition(batch.size)
                        if(adPosition >= 0) {
                            if(onPanelSlide) {
                                batch.add(adPosition, FeedAdAdp(hideTime = true))
                            }
                            else {
                                batch.add(adPosition, FeedAdAdp())
                            }
                        }
                    }

                    addMediatedAdUnit()
                    addDailyMotionVideo()

                    // The mediated unit and video are reported as they are appended; the batch follows them.
                    val start = items.size
                    items.addAll(batch)
                    adFeedPresenterEvent?.notifyAdapterOfRangeInserted(start, batch.size, items)
                }

            }
        }, topic)
    }

    // Starts the featured content feed and notifies
    // the view about the inserted items
    fun loadFeaturedContent() {
        // Passes in the topic and a pagination listener
        featuredContentManager.startFeed(object: PaginationFeedController.OnPaginationListener {
            override fun onMoreLoaded(added: List<FeedItem>) {
                try {
                    featuredContentLoaded = true

                    var start = items.size
                    var updateAll = false
                    // count only the leading items that are not featured content
                    if(onPanelSlide) {
                        val newFeedItems = ArrayList<FeedItem>()
                        newFeedItems.addAll(items)
                        newFeedItems.removeAll { it !is FeedBuzz && it !is FeedApps }
                        // Cleared here so only one load after a panel slide uses the shortened
                        // start.
                        onPanelSlide = false
                        updateAll = true
                        start = newFeedItems.size
                    }

                    addMediatedAdUnit()
                    addDailyMotionVideo()

                    // Create a new list from the items that
                    // were returned from the PaginationFeedController

                    val batch = added.toMutableList()
                    if(batch.size > 0) {
                        nativeAdpAdHandler?.let { adp ->
                            val adPosition = adp.getNextAdPosition(batch.size)
                            if(adPosition >= 0) {
                                if(updateAll) {
                                    batch.add(adPosition, FeedAdAdp(hideTime = true))
                                }
                                else {
                                    batch.add(adPosition, FeedAdAdp())
                                }
                            }
                        }

                        // Inserts right after index start, e.g. with FeedBuzz and FeedApps
                        // counted, start is 2 and the batch begins at 3.
                        items.addAll(start + 1, batch)
                        adFeedPresenterEvent?.notifyAdapterOfRangeInserted(start + 1, batch.size, items)
                    }
                }
                catch(e:java.lang.Exception) {
                    // Resets the flag so a failed load does not leave later loads using the
                    // shortened start.
                    onPanelSlide = false
                }
            }
        }, topic)
    }

    // stores the loaded sponsored apps in mAppInfoList
    override fun onSponsoredAppsLoaded(sponsoredApps: List<AppInfo>) {
        // The list is refilled in place; loadApps puts the sponsored apps first.
        mAppInfoList.apply { clear(); addAll(sponsoredApps) }
        loadApps()
    }

    // inserts, updates or removes the buzz words block in the feed
    override fun onKeywordsLoaded(keywords: List<BuzzWordAd>?) {
        // One-shot listener; loadBuzzWords registers it again.
        trendingKeywordsManager.removeCompletionListener(this)
        val position = indexOfFeedBuzz(items)
        if(keywords != null && keywords.isNotEmpty()) {
            if(position > -1) {
                val item = items[position] as FeedBuzz
                item.buzzWords = ArrayList()
                item.buzzWords.addAll(keywords)
                items[position] = item
                adFeedPresenterEvent?.notifyAdapterOfChange(position, items)
            }
            else {
                val item = FeedBuzz(keywords)
                val positionToAdd = getBuzzFeedPositionToAdd()
                // getBuzzFeedPositionToAdd returns 0, so a new buzz block always goes to the top.
                items.add(positionToAdd, item)
                adFeedPresenterEvent?.notifyAdapterOfNewItem(true, positionToAdd, items)
            }
        }
        else {
            if(position > -1) {
                items.removeAt(position)
                adFeedPresenterEvent?.notifyAdapterOfRemovedItem(position, items)
            }
        }

        // position is the index found before this call changed the list.
        if(onRefresh) {
            onRefresh = false
            if(position > -1) {
                adFeedPresenterEvent?.notifyAdapterOfChange(position, items)
            }
        }
    }

    private fun getBuzzFeedPositionToAdd(): Int {
        return 0
    }

    /**
     * Callbacks into the view; every call passes the whole current list along with the affected
     * index or range.
     */
    interface AdFeedPresenterEvent {
        fun notifyAdapterOfChange(position: Int, items: MutableList<FeedItem>)
        fun notifyAdapterOfRangeInserted(start: Int, itemCount: Int, items: MutableList<FeedItem>)
        fun notifyAdapterOfNewItem(buzz: Boolean, position: Int, items: MutableList<FeedItem>)
        fun notifyAdapterOfRemovedItem(start: Int, items: MutableList<FeedItem>)
    }
}
