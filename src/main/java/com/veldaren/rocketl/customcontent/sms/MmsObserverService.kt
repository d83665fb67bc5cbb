package com.veldaren.rocketl.customcontent.sms

import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.provider.Telephony.Mms
import com.veldaren.rocketl.base.BaseBoundService
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContactRepository
import com.veldaren.rocketl.extensions.rows

/**
 * Watches the phone's MMS store and tells its callback when an MMS arrives. As the default SMS app
 * it notifies each new unread inbox MMS once its sender is stored.
 */
class MmsObserverService : BaseBoundService() {
    interface Callback {
        fun onMmsReceived()
    }

    private var callback: Callback? = null
    private var lastNotifiedId = 0L
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            if (Telephony.Sms.getDefaultSmsPackage(this@MmsObserverService) == packageName) notifyNewMms()
            callback?.onMmsReceived()
        }
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    private fun <T> rows(uri: Uri, columns: Array<String>, selection: String?, args: Array<String>?, row: (Cursor) -> T) =
        contentResolver.rows(uri, columns, selection, args, "_id ASC", row)

    /**
     * Notifies the unread inbox MMS stored after the last one notified: its sender, main part's type,
     * image, text and the addresses of its thread.
     */
    private fun notifyNewMms() {
        val unread = rows(Mms.Inbox.CONTENT_URI, arrayOf(Mms._ID, Mms.THREAD_ID), "${Mms.READ} = 0 AND ${Mms._ID} > ?", arrayOf("$lastNotifiedId")) {
            it.getLong(0) to it.getString(1)
        }
        for ((id, threadId) in unread) {
            // 137: the sender (the PDU's From header)
            val from = rows(Uri.parse("content://mms/$id/addr"), arrayOf(Mms.Addr.ADDRESS), "${Mms.Addr.TYPE} = 137", null) { it.getString(0) }.firstOrNull() ?: return
            val recipientIds = rows(Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(), arrayOf("recipient_ids"),
                "_id = ?", arrayOf(threadId)) { it.getString(0) }.firstOrNull().orEmpty().split(" ")
            val addresses = rows(Uri.parse("content://mms-sms/canonical-addresses"), arrayOf("_id", "address"), null, null) { it.getString(0) to it.getString(1) }
                .filter { it.first in recipientIds }.map { it.second }
            val parts = rows(Uri.parse("content://mms/part"), arrayOf(Mms.Part._ID, Mms.Part.CONTENT_TYPE, Mms.Part.TEXT), "${Mms.Part.MSG_ID} = ?", arrayOf("$id")) {
                Triple(it.getLong(0), it.getString(1).orEmpty(), it.getString(2))
            }
            val main = parts.firstOrNull { it.second.startsWith("image/") } ?: parts.firstOrNull { it.second != "application/smil" }
            val image = main?.takeIf { it.second.startsWith("image/") }?.let { Uri.parse("content://mms/part/${it.first}") }
            val type = main?.second.orEmpty().split("/").joinToString(" - ").replaceFirstChar { it.titlecase() }
            val name = FavoriteContactRepository.getInstance(this).getContact(from)?.contactName
            lastNotifiedId = id
            SMSPollingService.notifications().notifyMMS(name ?: from, type, image, parts.firstOrNull { it.second == "text/plain" }?.third, addresses)
        }
    }

    override fun onCreate() {
        super.onCreate()
        lastNotifiedId = rows(Mms.CONTENT_URI, arrayOf(Mms._ID), null, null) { it.getLong(0) }.lastOrNull() ?: 0L
        contentResolver.registerContentObserver(Uri.parse("content://mms"), true, observer)
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(observer)
        super.onDestroy()
    }
}
