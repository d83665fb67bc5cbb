package com.veldaren.rocketl.customcontent.sms.favoritecontact

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup

/** Looks up the phone's contacts: the name and photo that an address belongs to. */
class FavoriteContactRepository private constructor(private val context: Context) {

    /** The contact whose number matches [address], or null when none does. */
    fun getContact(address: String): FavoriteContact? {
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
        val columns = arrayOf(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI)
        return context.contentResolver.query(uri, columns, null, null, null)?.use {
            if (it.moveToFirst()) FavoriteContact(it.getLong(0), it.getString(1), address, it.getString(2)) else null
        }
    }

    /** Up to [limit] contacts whose name matches the LIKE [pattern], by name. */
    fun searchContacts(pattern: String, limit: Int): List<FavoriteContact> {
        val columns = arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI)
        return context.contentResolver.query(Phone.CONTENT_URI, columns, "${Phone.DISPLAY_NAME} LIKE ?",
            arrayOf(pattern), "${Phone.DISPLAY_NAME} LIMIT $limit")?.use {
            generateSequence { if (it.moveToNext()) FavoriteContact(it.getLong(0), it.getString(1), it.getString(2), it.getString(3)) else null }.toList()
        }.orEmpty()
    }

    companion object {
        fun getInstance(context: Context) = FavoriteContactRepository(context.applicationContext)
    }
}
