/*
 * A Parcelable sealed type for conversation recipients. A leading int tag (0 or 1) records which
 * subtype follows, and createFromParcel reads that tag to pick the subtype before reading its
 * fields.
 */
package com.veldaren.rocketl.customcontent.sms.model

import android.os.Parcel
import android.os.Parcelable
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact

/** A recipient of a conversation: a bare number, or a contact of the phone. Shown by toString(). */
sealed class ChatRecipient : Parcelable {
    class SmsRecipient(val address: String?) : ChatRecipient() {
        override fun toString() = address.orEmpty()
    }

    class RecipientContact(val contact: FavoriteContact) : ChatRecipient() {
        /**
         * Shows the contact's name, and falls back to its address, or to empty text when there is
         * no address.
         */
        override fun toString() = contact.contactName ?: contact.contactAddress.orEmpty()
    }

    /**
     * Writes the tag first and then the subtype's own fields. For a contact this is the full
     * FavoriteContact layout.
     */
    override fun writeToParcel(p: Parcel, flags: Int) = when (this) {
        is SmsRecipient -> { p.writeInt(0); p.writeString(address) }
        is RecipientContact -> { p.writeInt(1); contact.writeToParcel(p, flags) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ChatRecipient> {
        /**
         * A tag of 0 gives an SmsRecipient. Any other tag gives a RecipientContact, whose fields
         * are read in FavoriteContact's parcel order.
         */
        override fun createFromParcel(p: Parcel) =
            if (p.readInt() == 0) SmsRecipient(p.readString()) else RecipientContact(FavoriteContact.createFromParcel(p))
        override fun newArray(size: Int) = arrayOfNulls<ChatRecipient>(size)
    }
}
