package com.veldaren.rocketl.localsearch

/** The search screen's view and presenter roles. */
interface SearchContract {
    interface FeedView
    interface Presenter
}
