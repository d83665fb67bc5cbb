package com.veldaren.rocketl.customcontent.sms.contactblocking

import android.content.Context

/** The blocked addresses, kept in the app's preferences. */
class ContactBlockingDao(context: Context) {
    private val prefs = context.getSharedPreferences("contact_blocking", Context.MODE_PRIVATE)

    /** The blocked addresses; [limit] 0 means all. */
    fun queryBlockedContacts(limit: Int): Collection<String> =
        prefs.all.keys.let { if (limit > 0) it.take(limit) else it }

    fun blockContact(name: String?, address: String?) {
        address?.let { prefs.edit().putString(it, name.orEmpty()).apply() }
    }

    fun unblockContact(address: String) {
        prefs.edit().remove(address).apply()
    }

    fun addBlockedContact(address: String) = blockContact(null, address)

    fun removeBlockedContact(address: String) = unblockContact(address)
}
