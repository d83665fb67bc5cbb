// Stand-in for the phone's contacts store (authority "com.android.contacts"), on SQLite; the host registers it.
package host.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

/**
 * A contact is stored by inserting display_name, number and photo_uri into
 * content://com.android.contacts/contacts; phone_lookup/<number> finds it by its number, contacts/<id>
 * by its id, other paths by the selection (display_name, number, contact_id) and sort order given;
 * it keeps no emails or postal addresses.
 */
class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // The helper has no file name, so the contacts live in memory and are lost when the
        // process ends, unlike Android's store, which keeps them on disk.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) =
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT, photo_uri TEXT)")

            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
        }.writableDatabase
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.PHOTO_URI, PhoneLookup.HAS_PHONE_NUMBER, Phone.NUMBER)
        val result = MatrixCursor(columns)
        if (uri.pathSegments.getOrNull(1) in listOf("emails", "postals")) return result
        val number = if (uri.pathSegments.firstOrNull() == "phone_lookup") uri.lastPathSegment else null
        val id = uri.lastPathSegment?.toLongOrNull()?.takeIf { uri.pathSegments.size == 2 && uri.pathSegments[0] == "contacts" }
        val where = if (id != null) "_id = $id" else if (number == null) selection?.replace(Phone.CONTACT_ID, "_id") else null
        db.query("contacts", arrayOf("_id", "display_name", "number", "photo_uri"), where, args.takeIf { where != null }, null, null, sort ?: "_id").use { c ->
            while (c.moveToNext()) if (number == null || PhoneNumberUtils.compare(c.getString(2), number)) {
                val row = mapOf(PhoneLookup._ID to c.getLong(0), PhoneLookup.DISPLAY_NAME to c.getString(1),
                    PhoneLookup.NUMBER to c.getString(2), PhoneLookup.PHOTO_URI to c.getString(3), PhoneLookup.PHOTO_THUMBNAIL_URI to c.getString(3),
                    Phone.CONTACT_ID to c.getLong(0), Phone.NUMBER to c.getString(2), PhoneLookup.HAS_PHONE_NUMBER to if (c.isNull(2)) 0 else 1)
                result.addRow(columns.map { row[it] })
            }
        }
        return result
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, db.insert("contacts", null, values))

    /**
     * Edits and deletes change nothing and report zero rows, unlike Android's contacts provider,
     * which applies them to the matching contacts.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
