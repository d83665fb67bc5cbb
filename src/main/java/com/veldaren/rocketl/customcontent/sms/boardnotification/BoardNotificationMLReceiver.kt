package com.veldaren.rocketl.customcontent.sms.boardnotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands a Messenger Lite board button's tap (global search, customize or premium) to its listener. */
class BoardNotificationMLReceiver(private val listener: OnBoardNotificationEvent) : BroadcastReceiver() {

    interface OnBoardNotificationEvent {
        fun onGlobalSearchClicked()
        fun onCustomizeClicked()
        fun onPremiumClicked()
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra("notification_event_source")) {
            "global_search" -> listener.onGlobalSearchClicked()
            "cus" -> listener.onCustomizeClicked()
            "premium" -> listener.onPremiumClicked()
        }
    }
}
