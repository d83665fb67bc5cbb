package com.veldaren.rocketl.customcontent.sms.boardnotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands a message notification's button tap (verify code or url, with its value) to its listener. */
class MessageNotificationReceiver(private val listener: MessageNotificationEvent) : BroadcastReceiver() {

    interface MessageNotificationEvent {
        fun onVerifyCodeClicked(value: String)
        fun onUrlClicked(value: String)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val value = intent.getStringExtra("message_notification_event_source_value") ?: return
        when (intent.getStringExtra("message_notification_event_source")) {
            "verify_code" -> listener.onVerifyCodeClicked(value)
            "url" -> listener.onUrlClicked(value)
        }
    }
}
