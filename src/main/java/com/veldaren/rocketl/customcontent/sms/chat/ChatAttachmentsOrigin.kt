package com.veldaren.rocketl.customcontent.sms.chat

import com.veldaren.rocketl.customcontent.sms.model.MmsAttachment
import java.io.File

/** Where an attachment of the reply bar came from. */
enum class ChatAttachmentsOrigin(val location: String) {
    UNKNOWN("unknown"), VCARD_CONTACT("vcard_contact"), CAMERA("camera"), SYSTEM_GALLERY("system_gallery"),
    GALLERY("gallery"), STICKER("sticker"), GIF("gif"), EMOJI("emoji"), BITMOJI("bitmoji"), CONTACT("contact"),
    LOCATION("location")
}

/** Told of attachments added to or removed from the reply bar. */
interface OnAttachmentListener {
    fun onAttachmentSelected(fileName: String, fileType: String?, file: File, addSource: String)
    fun onAttachmentRemoved(mmsAttachment: MmsAttachment)
}
