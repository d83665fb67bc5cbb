// Stand-in for the phone's SMS/MMS store (authorities "sms" and "mms-sms"), on SQLite; the host registers it.
package host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.Telephony.Sms
import android.telephony.PhoneNumberUtils

/**
 * Serves content://sms (all, /inbox, /sent, /draft, /outbox, /#), content://mms-sms/conversations
 * (the threads), /conversations/# (delete a thread), /canonical-addresses and /threadID?recipient=.
 * A message stored without thread_id joins the thread of its address; threads keep their date,
 * snippet, count and read state in step with their messages.
 */
class TelephonyProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)")
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)")
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)")
            }

            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
        }.writableDatabase
        return true
    }

    private fun boxType(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "inbox" -> Sms.MESSAGE_TYPE_INBOX
        "sent" -> Sms.MESSAGE_TYPE_SENT
        "draft" -> Sms.MESSAGE_TYPE_DRAFT
        "outbox" -> Sms.MESSAGE_TYPE_OUTBOX
        else -> null
    }

    /** The sms rows a Uri names, as a selection joined to the caller's. */
    private fun smsWhere(uri: Uri, selection: String?): String {
        val own = boxType(uri)?.let { "type = $it" } ?: uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" }
        return listOfNotNull(own, selection?.takeIf { it.isNotBlank() }?.let { "($it)" }).joinToString(" AND ").ifEmpty { "1" }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val c = when (uri.authority) {
            "sms" -> db.query("sms", projection, smsWhere(uri, selection), args, null, null, sort ?: "date DESC")
            else -> when (uri.pathSegments.firstOrNull()) {
                "threadID" -> MatrixCursor(arrayOf("_id")).apply {
                    addRow(arrayOf(threadId(uri.getQueryParameters("recipient"))))
                }
                "canonical-addresses" -> db.query("canonical_addresses", projection, selection, args, null, null, sort)
                else -> db.query("threads", projection, selection, args, null, null, sort ?: "date DESC")
            }
        }
        c.setNotificationUri(context!!.contentResolver, uri)
        return c
    }

    /** The thread of these recipients, made on first use, as Android's store does. */
    private fun threadId(addresses: List<String>): Long {
        val ids = addresses.map { address ->
            db.query("canonical_addresses", arrayOf("_id", "address"), null, null, null, null, null).use { c ->
                while (c.moveToNext()) if (PhoneNumberUtils.compare(c.getString(1), address)) return@map c.getLong(0)
                db.insert("canonical_addresses", null, ContentValues().apply { put("address", address) })
            }
        }.distinct().sorted().joinToString(" ")
        db.query("threads", arrayOf("_id"), "recipient_ids = ?", arrayOf(ids), null, null, null).use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return db.insert("threads", null, ContentValues().apply { put("recipient_ids", ids) })
    }

    /** Brings each thread's count, date, snippet and read state in step with its messages. */
    private fun syncThreads(dropEmpty: Boolean) {
        db.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id), " +
            "date = COALESCE((SELECT MAX(date) FROM sms WHERE thread_id = threads._id), date), " +
            "snippet = (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY date DESC LIMIT 1), " +
            "read = COALESCE((SELECT MIN(read) FROM sms WHERE thread_id = threads._id), 1)")
        if (dropEmpty) db.delete("threads", "message_count = 0", null)
        context!!.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null)
        context!!.contentResolver.notifyChange(Sms.CONTENT_URI, null)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uri.authority != "sms") return null
        val v = ContentValues(values ?: ContentValues())
        boxType(uri)?.let { v.put("type", it) }
        if (!v.containsKey("type")) v.put("type", Sms.MESSAGE_TYPE_INBOX)
        if (!v.containsKey("date")) v.put("date", System.currentTimeMillis())
        if (v.getAsLong("thread_id") == null) v.put("thread_id", threadId(listOf(v.getAsString("address") ?: "")))
        val id = db.insert("sms", null, v)
        syncThreads(false)
        return ContentUris.withAppendedId(Sms.CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        if (uri.authority != "sms") return 0
        return db.update("sms", values, smsWhere(uri, selection), args).also { syncThreads(false) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val n = if (uri.authority == "sms") db.delete("sms", smsWhere(uri, selection), args)
        else db.delete("sms", "thread_id = ?", arrayOf(uri.lastPathSegment))
        syncThreads(true)
        return n
    }

    override fun getType(uri: Uri): String? = null
}
