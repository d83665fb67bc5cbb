/*
 * Builds SMSThread objects from the Telephony threads table. It maps each thread's space-separated
 * recipient ids to addresses through the canonical-addresses table. It then turns each address
 * into a contact, or into a bare number when no contact matches. Each query reads the whole
 * canonical map first and reuses it for every row. The lookup by address goes the other way: it
 * matches the addresses to canonical ids and then selects the thread whose recipient_ids string
 * equals them.
 */
package com.veldaren.rocketl.customcontent.sms.inbox

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContactRepository
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.SMSThread

/** Reads the conversations of the phone's SMS/MMS store, with their recipients' contacts. */
class SMSInboxDataImpl(private val context: Context) {
    /**
     * Every thread query goes through this Uri with the query parameter simple=true.
     */
    private val threadsUri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build()
    private val contacts = FavoriteContactRepository.getInstance(context)

    /** All conversations, newest first. */
    fun getThreads(): List<SMSThread> = queryThreads(null, null)

    /**
     * A null address gives null without touching the store.
     */
    fun getThreadByAddress(address: String?): SMSThread? = address?.let { getThreadByAddresses(arrayListOf(it)) }

    /** The conversation with exactly these recipients, or null when there is none yet. */
    fun getThreadByAddresses(addresses: ArrayList<String>): SMSThread? {
        val canonical = canonicalAddresses()
        // The return null inside map leaves the whole function, so one unknown address means no
        // thread. PhoneNumberUtils.compare matches numbers loosely, and the first canonical entry
        // that matches wins.
        val ids = addresses.map { a -> canonical.entries.firstOrNull { PhoneNumberUtils.compare(it.value, a) }?.key ?: return null }
        // The ids are sorted as numbers and joined with spaces, so ids 7 and 3 give "3 7". This
        // string must equal the thread's recipient_ids column exactly.
        return queryThreads("recipient_ids = ?", arrayOf(ids.distinct().sorted().joinToString(" "))).firstOrNull()
    }

    private fun canonicalAddresses(): Map<Long, String> =
        context.contentResolver.query(Uri.parse("content://mms-sms/canonical-addresses"), arrayOf("_id", "address"), null, null, null)
            ?.use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toMap() } ?: emptyMap()

    private fun queryThreads(selection: String?, args: Array<String>?): List<SMSThread> {
        val canonical = canonicalAddresses()
        val columns = arrayOf("_id", "recipient_ids", "snippet", "read", "date")
        // Rows come back newest first, ordered by date.
        return context.contentResolver.query(threadsUri, columns, selection, args, "date DESC")?.use { c ->
            generateSequence { if (c.moveToNext()) readThread(c, canonical) else null }.toList()
        } ?: emptyList()
    }

    private fun readThread(c: Cursor, canonical: Map<Long, String>) = SMSThread().apply {
        id = c.getString(0)
        // Tokens that are not numbers, or that are missing from the canonical map, are dropped.
        // Each address left costs one contacts lookup.
        val recipients = c.getString(1).orEmpty().split(" ").mapNotNull { canonical[it.toLongOrNull()] }.map { a ->
            contacts.getContact(a)?.let { ChatRecipient.RecipientContact(it) } ?: ChatRecipient.SmsRecipient(a)
        }
        chatRecipients = ArrayList(recipients)
        // Address, name and photo are filled only for one-to-one threads. Group threads leave them
        // null and keep only chatRecipients.
        if (recipients.size == 1) {
            val contact = (recipients[0] as? ChatRecipient.RecipientContact)?.contact
            // When the recipient is not a contact, it can only be an SmsRecipient, so this cast
            // holds.
            address = contact?.contactAddress ?: (recipients[0] as ChatRecipient.SmsRecipient).address
            contactName = contact?.contactName
            contactPhotoUri = contact?.contactPhotoUri
        }
        msg = c.getString(2)
        // The thread counts as read only when the column holds 1.
        readState = c.getInt(3) == 1
        time = c.getLong(4)
    }
}
