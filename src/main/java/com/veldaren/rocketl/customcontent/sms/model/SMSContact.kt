package com.veldaren.rocketl.customcontent.sms.model

/** A contact of the phone's contacts store. */
open class SMSContact(val id: Long)
