/*
 * Turns a picked Uri into a file path: a file Uri gives its own path, and any other Uri is looked
 * up in the content resolver's DATA column.
 */
package com.veldaren.rocketl.customcontent.sms.customizetheme

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** Resolves a picked content Uri to a file path. */
class FileUtils(private val context: Context) {
    fun getPath(uri: Uri?): String? {
        uri ?: return null
        if (uri.scheme == "file") return uri.path
        return context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            // Null when the cursor has no row, and also when the query returns no cursor.
            if (it.moveToFirst()) it.getString(0) else null
        }
    }
}
