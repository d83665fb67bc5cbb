package com.rm.tracking

/** Receives the events that the core config reports; the app hands its tracker in. */
interface EventTrackingListener {
    fun trackEvent(eventName: String, eventData: Map<String, String>?)
}
