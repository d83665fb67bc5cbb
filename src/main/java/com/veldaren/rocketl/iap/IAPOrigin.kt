package com.veldaren.rocketl.iap

/** Where an in-app offer was opened from; its name travels as the "event_source" extra. */
enum class IAPOrigin {
    UNKNOWN, EMAILNAV, REMINDER, EMAILSETTING, RIGHTSWIPE, EMAILTUTORIAL, CHAT, INBOX, INBOX_MENU, INBOX_TOOLBAR
}
