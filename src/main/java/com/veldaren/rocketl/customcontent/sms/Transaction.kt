package com.veldaren.rocketl.customcontent.sms

import android.content.Context
import android.net.Uri

/** Deletes conversations and messages from the phone's SMS/MMS store. */
class Transaction(private val context: Context) {
    /** The count of rows deleted. */
    fun deleteThread(threadId: String?): Int {
        threadId ?: return 0
        return context.contentResolver.delete(Uri.parse("content://mms-sms/conversations/$threadId"), null, null)
    }

    fun deleteSMS(messageId: String?) {
        messageId ?: return
        context.contentResolver.delete(Uri.parse("content://sms/$messageId"), null, null)
    }

    fun deleteMMS(messageId: String?) {
        messageId ?: return
        context.contentResolver.delete(Uri.parse("content://mms/$messageId"), null, null)
    }
}
