package com.veldaren.rocketl.search

import com.veldaren.rocketl.localsearch.base.SearchFeedItem

/** A page of the browsing history; imageId is the drawable its row shows. */
class HistoryItem(val url: String, val title: String, val imageId: Int = 0) : SearchFeedItem
