package com.veldaren.rocketl.customcontent.sms

import android.content.Context
import android.net.Uri
import android.provider.Telephony

/** Deletes conversations and messages from the phone's SMS/MMS store. (Smallest form; issue 6 owns it.) */
class Transaction(private val context: Context) {
    fun deleteThread(id: String?): Int = id?.let {
        context.contentResolver.delete(Uri.withAppendedPath(Telephony.Threads.CONTENT_URI, it), null, null)
    } ?: 0

    fun deleteSMS(id: String?): Int = id?.let {
        context.contentResolver.delete(Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, it), null, null)
    } ?: 0

    fun deleteMMS(id: String?): Int = id?.let {
        context.contentResolver.delete(Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, it), null, null)
    } ?: 0
}
