package com.veldaren.rocketl.customcontent.sms

/** Where in the messenger a screen was opened from, as tracked in "event_source". */
enum class SmsPlacement(val location: String) {
    INBOX_VIEW("inbox_view"),
    PUSH_NOTIFICATION("push_notification")
}
