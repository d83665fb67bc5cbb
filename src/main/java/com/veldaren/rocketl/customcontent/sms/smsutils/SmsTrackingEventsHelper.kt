package com.veldaren.rocketl.customcontent.sms.smsutils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Messenger events to Firebase Analytics, with their source, data and how they came about. */
class SmsTrackingEventsHelper(private val firebaseAnalytics: FirebaseAnalytics) {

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
}
