/*
 * Keeps one helper per process for a single history table keyed by url, so each page has at most
 * one row.
 */
package com.veldaren.rocketl.search

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The browsing history store of the search screen. */
class HistoryDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE history (url TEXT PRIMARY KEY, title TEXT, time INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private var instance: HistoryDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): HistoryDatabase? {
            // A null context never creates the instance: before first creation this returns null,
            // and afterwards the existing helper. The application context keeps an activity from
            // being held.
            if (instance == null && context != null) instance = HistoryDatabase(context.applicationContext)
            return instance
        }
    }
}
