package com.veldaren.rocketl.customcontent.sms.contactblocking

import android.content.Context

/** The addresses the user blocked, kept on the device. */
class ContactBlockingDao(context: Context) {
    private val prefs = context.getSharedPreferences("blocked_contacts", Context.MODE_PRIVATE)

    fun addBlockedContact(address: String) {
        prefs.edit().putStringSet("addresses", getBlockedContacts() + address).apply()
    }

    fun getBlockedContacts(): Set<String> = prefs.getStringSet("addresses", emptySet())!!
}
