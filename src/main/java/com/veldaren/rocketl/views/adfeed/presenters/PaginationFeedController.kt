package com.veldaren.rocketl.views.adfeed.presenters

import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

/** Paged loading of the feed's featured content. */
interface PaginationFeedController {
    interface OnPaginationListener {
        fun onMoreLoaded(added: List<FeedItem>)
    }
}
