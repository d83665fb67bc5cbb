/*
 * Starts the dialer with the contact's trimmed number, using a tel: Uri.
 */
package com.veldaren.rocketl.customcontent.sms.widget

import android.content.Intent
import android.net.Uri
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact

/** Opens the dialer on the contact's number. */
fun callContact(adapter: ContactsAdapter, contact: FavoriteContact) {
    // A contact without an address does nothing.
    contact.contactAddress ?: return
    // The new-task flag lets a context that is not an Activity start the dialer.
    adapter.context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.contactAddress!!.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
