/*
 * Names each screen where ads or feeds appear. The location string is what the ad server's
 * placement query, the keyword requests and the tracked events carry.
 */
package com.veldaren.rocketl.ads

/** Where an ad or a feed is shown; [location] names it to the ad server and in tracking. */
enum class Placement(val location: String) {
    ADMOB_NATIVE_INBOX("admob_native_inbox_placement"),
    APPS_DRAWER("apps_drawer_placement"),
    APP_VIEW_CUSTOM_EVENT("app_view_custom_event_placement"),
    CONTACT_BLOCKING("contact_blocking_placement"),
    EMAILTUTORIAL("email_tutorial_placement"),
    EMAIL_NAV("email_nav_placement"),
    EMAIL_SETTING("email_setting_placement"),
    HOME_BUTTON_SEARCH("home_button_search_placement"),
    INBOX_VIEW("inbox_view_placement"),
    NEWS_TAB("news_tab_placement"),
    NOTIFICATION_PANEL("notification_panel_placement"),
    OAUTH_FALLBACK("oauth_fallback_placement"),
    PUSH_NOTIFICATION("push_notification_placement"),
    REMINDER_TAB("reminder_tab_placement"),
    /**
     * Its location differs from the constant's name: keyword requests made through
     * SuggestedSearchManager send search_activity_placement.
     */
    SEARCH("search_activity_placement"),
    SMS_CHAT("sms_chat_placement"),
    SPORTS_SEARCH("sports_search_placement"),
    STORE("store_activity_placement"),
    /**
     * AdmobInterstitialManagerUtils maps this placement to the inbox interstitial unit; the server
     * sees it as inbox_tab_placement.
     */
    UNIQUE_CONTENT("inbox_tab_placement"),
    WALKTHROUGH("walkthrough_placement"),
    WEATHER_TAB("weather_tab_placement")
}
