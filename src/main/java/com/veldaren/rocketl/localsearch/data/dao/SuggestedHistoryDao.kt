package com.veldaren.rocketl.localsearch.data.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.veldaren.rocketl.localsearch.model.HistorySuggestionItem

/** Reads and writes the search history, one row per keyword. */
class SuggestedHistoryDao(private val helper: SQLiteOpenHelper) {
    /** The entries whose keyword matches the LIKE [pattern], newest first. */
    fun getHistoryListByKeyword(pattern: String): List<HistorySuggestionItem> =
        helper.readableDatabase.rawQuery(
            "SELECT keyword, url FROM suggested_history WHERE keyword LIKE ? ORDER BY time DESC", arrayOf(pattern)
        ).use { c -> generateSequence { if (c.moveToNext()) HistorySuggestionItem(c.getString(0), c.getString(1)) else null }.toList() }

    /** Keeps [url] as the page of [keyword], replacing an older one. */
    fun insertOrUpdate(keyword: String, url: String) {
        val values = ContentValues().apply {
            put("keyword", keyword); put("url", url); put("time", System.currentTimeMillis())
        }
        helper.writableDatabase.insertWithOnConflict("suggested_history", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
