package com.veldaren.rocketl.localsearch.base

/** An item that search suggestions and the feed can show. */
interface SearchFeedItem
