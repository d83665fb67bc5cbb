package com.veldaren.rocketl.extensions

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri

/** Each row a query answers, as [row] reads it; empty when the store answers nothing. */
fun <T> ContentResolver.rows(uri: Uri, columns: Array<String>, selection: String?, args: Array<String>?, sort: String?, row: (Cursor) -> T): List<T> =
    query(uri, columns, selection, args, sort)?.use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }.orEmpty()
