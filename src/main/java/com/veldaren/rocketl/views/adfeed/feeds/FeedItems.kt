package com.veldaren.rocketl.views.adfeed.feeds

import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

/** An ADP ad slot of the feed; hideTime is set for the first batch after a refresh. */
class FeedAdAdp(val hideTime: Boolean = false) : FeedItem

/** An AdMob native ad slot of the feed. */
class FeedAdMediated : FeedItem

/** The row of apps: sponsored apps first, then the installed ones. */
class FeedApps(var apps: ArrayList<AppInfo>) : FeedItem

/** The row of trending keywords. */
class FeedBuzz(keywords: List<BuzzWordAd>) : FeedItem {
    var buzzWords: MutableList<BuzzWordAd> = ArrayList(keywords)
}
