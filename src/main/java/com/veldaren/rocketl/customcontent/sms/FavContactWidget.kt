package com.veldaren.rocketl.customcontent.sms

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact

/** The favourite-contacts widget's five slots; a slot's contact picker answers with [GET_CONTACT]. */
object FavContactWidget {
    const val GET_CONTACT = 3301
    var tempPos = -1
    var contactMap: MutableMap<Int, FavoriteContact>? = HashMap()
}

/** Opens the dialer on the contact's number. */
fun callContact(adapter: FavBContactsAdapter, contact: FavoriteContact?) {
    contact?.contactAddress ?: return
    adapter.context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.contactAddress!!.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The photo of the phone's contact [contactId], or null when it has none. */
fun getPhotoUri(context: Context, contactId: Long): Uri? =
    context.contentResolver.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
        arrayOf(ContactsContract.Contacts.PHOTO_URI), null, null, null)?.use { c ->
        if (c.moveToFirst()) c.getString(0)?.let { Uri.parse(it) } else null
    }
