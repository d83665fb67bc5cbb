package com.veldaren.rocketl.customcontent.sms

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.veldaren.rocketl.customcontent.productivity.email.vo.Contact
import com.veldaren.rocketl.customcontent.productivity.email.vo.Recipient

/** Reads the phone numbers of the phone's contacts, as recipients to suggest. */
class PhoneContactsController(private val context: Context) {
    fun interface Callback {
        fun onSuccess(phoneContacts: MutableList<Recipient>)
    }

    fun getAllContacts(callback: Callback) {
        val columns = arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI)
        val contacts = context.contentResolver.query(Phone.CONTENT_URI, columns, null, null, Phone.DISPLAY_NAME)?.use { c ->
            generateSequence { if (c.moveToNext()) c else null }
                .map { Contact(it.getString(0), it.getString(1), it.getString(2), it.getString(3)) }.toList()
        }
        callback.onSuccess((contacts ?: emptyList()).toMutableList<Recipient>())
    }
}
