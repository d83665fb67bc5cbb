package com.veldaren.rocketl.customcontent.sms.smsutils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.veldaren.rocketl.LauncherApp

/** Messenger events to Firebase Analytics, with their source, data and how they came about. */
class SmsTrackingEventsHelper(private val firebaseAnalytics: FirebaseAnalytics) {
    constructor() : this(FirebaseAnalytics.getInstance(LauncherApp.application))

    /** A caught exception: where, and the start of its stack trace. */
    fun trackCrashEvent(className: String, stackTrace: String) =
        trackEvent("messenger_crash", className, mapOf("stack_trace" to stackTrace.take(100)))

    fun trackEvent(event: String, eventSource: String? = null, eventData: Map<String, String>? = null,
                   sameSessionEvent: Boolean = false, checkExpEnabled: Boolean = false,
                   gestureSwiped: Boolean = false, gestureTapped: Boolean = false) {
        val params = Bundle().apply {
            eventSource?.let { putString("event_source", it) }
            eventData?.forEach { (key, value) -> putString(key, value) }
            putBoolean("same_session_event", sameSessionEvent)
            putBoolean("check_exp_enabled", checkExpEnabled)
            putBoolean("gesture_swiped", gestureSwiped)
            putBoolean("gesture_tapped", gestureTapped)
        }
        firebaseAnalytics.logEvent(event, params)
    }

    /** A search typed in the quick search bar: the query, how it was entered and where. */
    fun trackUserQsbSearch(event: String, query: String, source: String, location: String) =
        trackEvent(event, source, mapOf("query" to query, "location" to location))

    fun trackBuzzWordAd(event: String, eventSource: String) = trackEvent(event, eventSource)

    fun trackMessengerEvent(event: String) = trackEvent(event)

    companion object {
        const val GROUP_CHAT_THREAD_ADD_CONTACT_CLICKED = "group_chat_thread_add_contact_clicked"
    }
}
