package com.veldaren.rocketl.notifications

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony.Sms
import android.telephony.SmsManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

/**
 * The message notification's actions. Reply (requestCode 0, 3 for MMS) sends the typed text to the
 * address and stores it as sent; mark as read (1) marks the thread (the notification's id) read.
 * Both dismiss the notification.
 */
class GetMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra("notificationId", 0)
        when (intent.getIntExtra("requestCode", -1)) {
            0, 3 -> {
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("key_text_reply")?.toString()
                val address = intent.getStringExtra("address")
                if (text.isNullOrBlank() || address == null) return
                @Suppress("DEPRECATION")
                SmsManager.getDefault().sendTextMessage(address, null, text, null, null)
                context.contentResolver.insert(Sms.Sent.CONTENT_URI, ContentValues().apply {
                    put(Sms.ADDRESS, address)
                    put(Sms.BODY, text)
                    put(Sms.READ, 1)
                })
            }
            1 -> context.contentResolver.update(Sms.CONTENT_URI, ContentValues().apply { put(Sms.READ, 1) },
                "thread_id = ?", arrayOf(notificationId.toString()))
        }
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
}
