package com.veldaren.rocketl.customcontent.sms.model

import android.content.Context

/** A screen that shows the phone's contacts. */
interface ContactView {
    fun onContactsLoaded(list: List<SMSContact?>?) {}
}

/** Ranks contacts by use: each chat open raises the rank of its contacts. */
class ContactPresenterImpl(var view: ContactView?) {
    fun increaseSmartRank(contact: SMSContact?, amount: Int) {
        val context = view as? Context ?: return
        val prefs = context.getSharedPreferences("contact_smart_rank", Context.MODE_PRIVATE)
        contact?.let { prefs.edit().putInt(it.id.toString(), prefs.getInt(it.id.toString(), 0) + amount).apply() }
    }
}
