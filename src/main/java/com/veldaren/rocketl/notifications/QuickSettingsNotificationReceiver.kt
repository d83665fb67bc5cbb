/*
 * Dispatches a broadcast from the quick-settings notification to one listener method by string
 * key. The receiver keeps no state, so acting on a tap is left to the listener.
 */
package com.veldaren.rocketl.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands a tap on a quick-settings button, named by "notification_event_source", to its listener. */
class QuickSettingsNotificationReceiver(private val onQuickSettingsEvent: OnQuickSettingsEvent) : BroadcastReceiver() {

    interface OnQuickSettingsEvent {
        fun onWifiClicked()
        fun onMobileDataClicked()
        fun onTorchClicked()
        fun onSearchClicked()
        fun onCustomIconClicked()
        fun onMoreClicked()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Keys are matched exactly and case-sensitively. A missing extra or an unknown key does
        // nothing, so a button whose intent uses a new key needs a branch here.
        when (intent.getStringExtra("notification_event_source")) {
            "WiFi" -> onQuickSettingsEvent.onWifiClicked()
            "MobileData" -> onQuickSettingsEvent.onMobileDataClicked()
            "Torch" -> onQuickSettingsEvent.onTorchClicked()
            "Search" -> onQuickSettingsEvent.onSearchClicked()
            "CustomIcon" -> onQuickSettingsEvent.onCustomIconClicked()
            "More" -> onQuickSettingsEvent.onMoreClicked()
        }
    }
}
