// Stand-in for the phone's SMS/MMS store (authorities "sms", "mms" and "mms-sms"), on SQLite; the host registers it.
package host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Telephony.Mms
import android.provider.Telephony.Sms
import android.telephony.PhoneNumberUtils
import java.io.File

/**
 * Serves content://sms (all, /inbox, /sent, /draft, /outbox, /#), content://mms (all, /inbox, /sent,
 * /drafts, /outbox, /#, /#/addr, /#/part, /part, /part/# with its file), content://mms-sms/conversations
 * (the threads), /conversations/# (delete a thread), /canonical-addresses and /threadID?recipient=.
 * An SMS stored without thread_id joins the thread of its address (an MMS comes with its thread_id,
 * MMS dates in seconds); threads keep their date, snippet (an MMS's subject), count and read state
 * in step with their messages.
 */
class TelephonyProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // With no file name the helper keeps this database in memory, so messages and threads are
        // lost when the process ends, while Android's store keeps them on disk.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)")
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER, ct_t TEXT, m_type INTEGER, m_id TEXT, tr_id TEXT, m_size INTEGER, locked INTEGER DEFAULT 0)")
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)")
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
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

    private val mmsBoxes = mapOf("inbox" to Mms.MESSAGE_BOX_INBOX, "sent" to Mms.MESSAGE_BOX_SENT, "drafts" to Mms.MESSAGE_BOX_DRAFTS, "outbox" to Mms.MESSAGE_BOX_OUTBOX)

    /** The table, selection and arguments of the mms rows a Uri names, joined to the caller's. */
    private fun mmsRows(uri: Uri, selection: String?, args: Array<String>?): Triple<String, String, Array<String>> {
        val s = uri.pathSegments
        val (table, column, value) = when {
            s.getOrNull(1) == "addr" -> Triple("addr", "msg_id", s[0])
            s.getOrNull(1) == "part" -> Triple("part", "mid", s[0])
            s.firstOrNull() == "part" -> Triple("part", "_id", s.getOrNull(1))
            else -> Triple("pdu", if (s.firstOrNull() in mmsBoxes) "msg_box" else "_id", mmsBoxes[s.firstOrNull()]?.toString() ?: s.firstOrNull())
        }
        val where = listOfNotNull(value?.let { "$column = ?" }, selection?.takeIf { it.isNotBlank() }?.let { "($it)" })
        return Triple(table, where.joinToString(" AND ").ifEmpty { "1" }, listOfNotNull(value).toTypedArray() + args.orEmpty())
    }

    /**
     * No permission is checked here, while Android's store requires the READ_SMS permission to
     * read.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val c = when (uri.authority) {
            "sms" -> db.query("sms", projection, smsWhere(uri, selection), args, null, null, sort ?: "date DESC")
            "mms" -> mmsRows(uri, selection, args).let { (t, w, a) -> db.query(t, projection, w, a, null, null, sort) }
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
    private fun syncThreads(dropEmpty: Boolean, changed: Uri = Sms.CONTENT_URI) {
        val msgs = "(SELECT thread_id, date, body AS snippet, read FROM sms UNION ALL SELECT thread_id, date * 1000, sub, read FROM pdu)"
        db.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*) FROM $msgs WHERE thread_id = threads._id), " +
            "date = COALESCE((SELECT MAX(date) FROM $msgs WHERE thread_id = threads._id), date), " +
            "snippet = (SELECT snippet FROM $msgs WHERE thread_id = threads._id ORDER BY date DESC LIMIT 1), " +
            "read = COALESCE((SELECT MIN(read) FROM $msgs WHERE thread_id = threads._id), 1)")
        if (dropEmpty) db.delete("threads", "message_count = 0", null)
        context!!.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null)
        context!!.contentResolver.notifyChange(changed, null)
    }

    /** Stores an MMS (content://mms or a box), then its parts (/#/part, a file made for a part without text) and addresses (/#/addr). */
    private fun insertMms(uri: Uri, values: ContentValues): Uri {
        val (table, _, key) = mmsRows(uri, null, null)
        val v = ContentValues(values)
        when (table) {
            "addr" -> v.put("msg_id", key[0])
            "part" -> {
                v.put("mid", key[0])
                if (v.getAsString("text") == null && v.getAsString("_data") == null) v.put("_data", File(context!!.getDir("parts", 0), "PART_${System.nanoTime()}").path)
            }
            else -> {
                mmsBoxes[uri.pathSegments.firstOrNull()]?.let { v.put("msg_box", it) }
                if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000)
            }
        }
        val id = db.insert(table, null, v)
        syncThreads(false, Mms.CONTENT_URI)
        return Uri.withAppendedPath(Mms.CONTENT_URI, if (table == "pdu") "$id" else if (table == "part") "part/$id" else "${key[0]}/addr/$id")
    }

    /** A part's file (content://mms/part/#). */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        db.query("part", arrayOf("_data"), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null).use {
            it.takeIf { it.moveToFirst() }?.getString(0)?.let { path -> ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode)) }
        }

    /**
     * Any app may write here, while Android's store takes message writes only from the default SMS
     * app or the system.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uri.authority == "mms") return insertMms(uri, values ?: ContentValues())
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
        if (uri.authority == "mms") return mmsRows(uri, selection, args).let { (t, w, a) -> db.update(t, values, w, a) }.also { syncThreads(false, Mms.CONTENT_URI) }
        if (uri.authority != "sms") return 0
        return db.update("sms", values, smsWhere(uri, selection), args).also { syncThreads(false) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val n = when (uri.authority) {
            "sms" -> db.delete("sms", smsWhere(uri, selection), args)
            "mms" -> mmsRows(uri, selection, args).let { (t, w, a) -> db.delete(t, w, a) }
            else -> db.delete("sms", "thread_id = ?", arrayOf(uri.lastPathSegment)) + db.delete("pdu", "thread_id = ?", arrayOf(uri.lastPathSegment))
        }
        db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)")
        db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)")
        syncThreads(true, if (uri.authority == "mms") Mms.CONTENT_URI else Sms.CONTENT_URI)
        return n
    }

    /**
     * Gives no MIME type for any Uri, unlike Android's store, which names the type of each sms and
     * mms Uri.
     */
    override fun getType(uri: Uri): String? = null
}
