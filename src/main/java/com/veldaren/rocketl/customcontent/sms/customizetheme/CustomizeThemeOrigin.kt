package com.veldaren.rocketl.customcontent.sms.customizetheme

/** Where the chat theme screen was opened from. */
enum class CustomizeThemeOrigin(val location: String) {
    INBOX_MENU("inbox_menu")
}
