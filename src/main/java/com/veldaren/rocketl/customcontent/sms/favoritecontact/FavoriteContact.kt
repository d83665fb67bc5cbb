/*
 * A contact record that can go into an Android Parcel, so it can travel in an Intent or a Bundle.
 * Its SMSContact id is contactId, or 0 when contactId is null. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order.
 */
package com.veldaren.rocketl.customcontent.sms.favoritecontact

import android.os.Parcel
import android.os.Parcelable
import com.veldaren.rocketl.customcontent.sms.model.SMSContact
import com.veldaren.rocketl.localsearch.base.SearchFeedItem

/** A contact of the phone's contacts store, matched to an address. */
data class FavoriteContact(
    var contactId: Long? = null,
    var contactName: String = "",
    var contactAddress: String? = null,
    var contactPhotoUri: String? = null,
    var readState: Boolean = true
) : SMSContact(contactId ?: 0), Parcelable, SearchFeedItem {
    override fun writeToParcel(p: Parcel, flags: Int) {
        // The field order here is the read order in createFromParcel. writeValue lets a null
        // contactId survive the round trip.
        p.writeValue(contactId); p.writeString(contactName); p.writeString(contactAddress)
        // readState is stored as 1 or 0, and only 1 reads back as true.
        p.writeString(contactPhotoUri); p.writeInt(if (readState) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FavoriteContact> {
        /**
         * The arguments are read in the order writeToParcel wrote them, and they fill the
         * constructor's parameters by position.
         */
        override fun createFromParcel(p: Parcel) = FavoriteContact(
            p.readValue(Long::class.java.classLoader) as Long?, p.readString(), p.readString(), p.readString(), p.readInt() == 1)
        override fun newArray(size: Int) = arrayOfNulls<FavoriteContact>(size)
    }
}
