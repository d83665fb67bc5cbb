package com.veldaren.rocketl.customcontent.sms.model

import android.os.Parcel
import android.os.Parcelable

/** One conversation of the phone's SMS/MMS store: its recipients, last message and state. */
class SMSThread() : Parcelable {
    var id: String? = null
    val threadId: String? get() = id
    var address: String? = null
    var contactName: String? = null
    var contactPhotoUri: String? = null
    var msg: String? = null
    var time: Long? = null
    var folderName: String? = null
    var readState: Boolean = true
    var isPinned: Boolean = false
    var isSlept: Boolean = false
    var chatRecipients: MutableList<ChatRecipient>? = null
    var lastMessage: Message? = null

    private constructor(p: Parcel) : this() {
        id = p.readString(); address = p.readString(); contactName = p.readString()
        contactPhotoUri = p.readString(); msg = p.readString(); folderName = p.readString()
        time = p.readValue(Long::class.java.classLoader) as Long?
        readState = p.readInt() == 1; isPinned = p.readInt() == 1; isSlept = p.readInt() == 1
        chatRecipients = p.readArrayList(ChatRecipient::class.java.classLoader) as ArrayList<ChatRecipient>?
    }

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(id); p.writeString(address); p.writeString(contactName)
        p.writeString(contactPhotoUri); p.writeString(msg); p.writeString(folderName)
        p.writeValue(time)
        p.writeInt(if (readState) 1 else 0); p.writeInt(if (isPinned) 1 else 0); p.writeInt(if (isSlept) 1 else 0)
        p.writeList(chatRecipients)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SMSThread> {
        override fun createFromParcel(p: Parcel) = SMSThread(p)
        override fun newArray(size: Int) = arrayOfNulls<SMSThread>(size)
    }
}
