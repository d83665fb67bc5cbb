package com.veldaren.rocketl.customcontent.sms

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony.Sms
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.base.BaseBoundService
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContactRepository
import com.veldaren.rocketl.notifications.MessengerNotificationManager
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Takes each incoming SMS from SmsListener: as the default SMS app (SMS_DELIVER) it stores the
 * message in the phone's SMS store and notifies it; then it tells the registered listeners.
 */
class SMSPollingService : BaseBoundService() {

    interface Callback {
        fun onSmsReceived()
        fun onSmsRejected()
    }

    private val callbacks = CopyOnWriteArraySet<Callback>()

    fun registerCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun unregisterCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun newSMSActivity(intent: Intent, context: Context) {
        val parts = Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        if (parts.isEmpty()) return
        if (intent.action == Sms.Intents.SMS_DELIVER_ACTION) {
            val address = parts[0].displayOriginatingAddress
            val body = parts.joinToString("") { it.displayMessageBody.orEmpty() }
            val values = ContentValues().apply {
                put(Sms.ADDRESS, address)
                put(Sms.BODY, body)
                put(Sms.DATE, System.currentTimeMillis())
                put(Sms.DATE_SENT, parts[0].timestampMillis)
                put(Sms.READ, 0)
                put(Sms.SEEN, 0)
            }
            if (context.contentResolver.insert(Sms.Inbox.CONTENT_URI, values) == null) {
                callbacks.forEach { it.onSmsRejected() }
                return
            }
            val name = FavoriteContactRepository.getInstance(context).getContact(address)?.contactName
            notifications().notifySMS(name ?: address, body, address, false)
        }
        callbacks.forEach { it.onSmsReceived() }
    }

    companion object {
        private var notifier: MessengerNotificationManager? = null

        /** One notification manager for the app (SMS and MMS), so its button receiver is registered once. */
        fun notifications() = notifier?.takeIf { it.context == LauncherApp.application }
            ?: MessengerNotificationManager(LauncherApp.application).also { notifier = it }
    }
}
