package com.veldaren.rocketl.customcontent.sms.model

import java.io.File

/** A file to send in an MMS. */
class MmsAttachment(val file: File, val fileName: String, val mediaType: String?)
