package com.veldaren.rocketl.ads

/** Where a feed or search event came from, as tracked. */
enum class EventSource(val value: String) {
    QUICK_SEARCH_BAR("quick_search_bar")
}
