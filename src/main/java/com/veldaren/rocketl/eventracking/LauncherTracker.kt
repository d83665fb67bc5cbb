package com.veldaren.rocketl.eventracking

import android.app.Application
import com.myhomescreen.tracking.RMTracking
import com.veldaren.rocketl.LauncherApp
import javax.inject.Inject
import javax.inject.Singleton

/** The app's event tracker: hands events and searches, with their data, to the tracking library. */
@Singleton
class LauncherTracker @Inject constructor(application: Application) {
    @JvmField
    val tracker = RMTracking(application, (application as LauncherApp).config.app)

    fun eventTracking(event: String, data: HashMap<String, String>) = tracker.trackEvent(event, data)

    fun searchTracking(query: String, data: HashMap<String, String>) = tracker.trackEvent("search", data + ("query" to query))
}
