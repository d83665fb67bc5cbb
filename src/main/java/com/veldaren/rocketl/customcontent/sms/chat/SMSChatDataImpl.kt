package com.veldaren.rocketl.customcontent.sms.chat

import android.content.Context
import android.provider.Telephony.Sms
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContactRepository
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.SmsMessage

/** Reads the messages of one conversation from the phone's SMS store. */
class SMSChatDataImpl(private val context: Context) {
    private val contacts = FavoriteContactRepository.getInstance(context)

    /** The conversation's messages, oldest first. */
    fun getMessages(threadId: String): List<Message> {
        val columns = arrayOf(Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.READ, Sms.TYPE)
        return context.contentResolver.query(Sms.CONTENT_URI, columns, "thread_id = ?", arrayOf(threadId), "date ASC")?.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                SmsMessage().apply {
                    id = c.getString(0); this.threadId = threadId; address = c.getString(1); body = c.getString(2)
                    time = c.getLong(3); readState = c.getString(4)
                    val type = c.getInt(5)
                    folderName = if (type == Sms.MESSAGE_TYPE_INBOX) "inbox" else "sent"
                    isSentState = type != Sms.MESSAGE_TYPE_OUTBOX && type != Sms.MESSAGE_TYPE_QUEUED
                    address?.let { contacts.getContact(it) }?.let { contactName = it.contactName; contactPhotoUri = it.contactPhotoUri }
                }
            }.toList()
        } ?: emptyList()
    }
}
