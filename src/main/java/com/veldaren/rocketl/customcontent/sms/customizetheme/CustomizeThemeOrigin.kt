package com.veldaren.rocketl.customcontent.sms.customizetheme

/** Where the chat theme screen was opened from. */
enum class CustomizeThemeOrigin(val location: String) {
    CHAT_TOOLBAR("chat_toolbar"), CHAT_MENU("chat_menu"), INBOX_MENU("inbox_menu")
}
