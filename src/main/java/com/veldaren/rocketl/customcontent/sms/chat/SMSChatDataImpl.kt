package com.veldaren.rocketl.customcontent.sms.chat

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony.Mms
import android.provider.Telephony.Sms
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContactRepository
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.MmsMessage
import com.veldaren.rocketl.customcontent.sms.model.SmsMessage
import com.veldaren.rocketl.extensions.rows

/** Reads the messages of one conversation from the phone's SMS/MMS store. */
class SMSChatDataImpl(private val context: Context) {
    private val contacts = FavoriteContactRepository.getInstance(context)

    private val resolver = context.contentResolver

    /** The conversation's messages, SMS and MMS, oldest first. */
    fun getMessages(threadId: String): List<Message> {
        val columns = arrayOf(Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.READ, Sms.TYPE)
        val sms = resolver.rows(Sms.CONTENT_URI, columns, "thread_id = ?", arrayOf(threadId), "date ASC") { c ->
            SmsMessage().apply {
                id = c.getString(0); this.threadId = threadId; address = c.getString(1); body = c.getString(2)
                time = c.getLong(3); readState = c.getString(4)
                val type = c.getInt(5)
                folderName = if (type == Sms.MESSAGE_TYPE_INBOX) "inbox" else "sent"
                isSentState = type != Sms.MESSAGE_TYPE_OUTBOX && type != Sms.MESSAGE_TYPE_QUEUED
                address?.let { contacts.getContact(it) }?.let { contactName = it.contactName; contactPhotoUri = it.contactPhotoUri }
            }
        }
        return (sms + getMms(threadId)).sortedBy { it.time }
    }

    /** Marks the conversation's unread SMS read. */
    fun markRead(threadId: String) =
        resolver.update(Sms.CONTENT_URI, ContentValues().apply { put(Sms.READ, 1) }, "thread_id = ? AND read = 0", arrayOf(threadId))

    /** The conversation's MMS: sender (inbox) or recipients, text parts as the body, other parts by their content Uri. */
    private fun getMms(threadId: String) = resolver.rows(Mms.CONTENT_URI, arrayOf(Mms._ID, Mms.DATE, Mms.READ, Mms.MESSAGE_BOX), "thread_id = ?", arrayOf(threadId), null) { c ->
        MmsMessage().apply {
            id = c.getString(0); this.threadId = threadId; time = c.getLong(1) * 1000; readState = c.getString(2)
            val box = c.getInt(3)
            folderName = if (box == Mms.MESSAGE_BOX_INBOX) "inbox" else "sent"
            isSentState = box != Mms.MESSAGE_BOX_OUTBOX
            val addressType = if (box == Mms.MESSAGE_BOX_INBOX) "137" else "151"
            address = resolver.rows(Uri.parse("content://mms/$id/addr"), arrayOf(Mms.Addr.ADDRESS), "${Mms.Addr.TYPE} = ?", arrayOf(addressType), null) { it.getString(0) }
                .joinToString(" ")
            content = resolver.rows(Uri.parse("content://mms/$id/part"), arrayOf(Mms.Part._ID, Mms.Part.CONTENT_TYPE, Mms.Part.TEXT), null, null, Mms.Part.SEQ) {
                val type = MmsMessage.Type(it.getString(1) ?: "")
                MmsMessage.Part(type, if (type.isText) it.getString(2) ?: "" else Uri.parse("content://mms/part/${it.getString(0)}"))
            }.filter { it.type.mime != "application/smil" }
            body = content.filter { it.type.isText }.joinToString("\n") { it.data as String }
            address?.let { contacts.getContact(it) }?.let { contactName = it.contactName; contactPhotoUri = it.contactPhotoUri }
        }
    }
}
