package com.veldaren.rocketl.customcontent.sms.boardnotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands a board notification button's tap (emoji, customize or premium) to its listener. */
class BoardNotificationReceiver(private val listener: OnBoardNotificationEvent) : BroadcastReceiver() {

    interface OnBoardNotificationEvent {
        fun onEmojiClicked()
        fun onCustomizeClicked()
        fun onPremiumClicked()
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra("notification_event_source")) {
            "emoji" -> listener.onEmojiClicked()
            "cus" -> listener.onCustomizeClicked()
            "premium" -> listener.onPremiumClicked()
        }
    }
}
