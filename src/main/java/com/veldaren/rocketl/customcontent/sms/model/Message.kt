package com.veldaren.rocketl.customcontent.sms.model

/** One message of a conversation; [SmsMessage] or [MmsMessage]. folderName is "inbox" or "sent". */
open class Message {
    var id: String? = null
    var threadId: String? = null
    var address: String? = null
    var body: String = ""
    var contactName: String? = null
    var contactPhotoUri: String? = null
    var folderName: String? = null
    var readState: String? = null
    var reaction: String? = null
    var time: Long? = null
    var isSentState: Boolean = true
    var isDiscarded: Boolean = false
}

class SmsMessage : Message()

/** An MMS: its parts in order (text, image, video, contact card...). */
class MmsMessage : Message() {
    var content: List<Part> = emptyList()

    /** One part: its type and its data (the text, or the part's content Uri). */
    class Part(val type: Type, val data: Any?)

    class Type(val mime: String) {
        val isText get() = mime == "text/plain"
        val isImage get() = mime.startsWith("image/")
        val isVideo get() = mime.startsWith("video/")
        val isContact get() = mime.equals("text/x-vcard", true) || mime.equals("text/vcard", true)
    }
}
