/*
 * Opens one SQLite file holding a single table keyed by keyword, so the DAO's conflict-replace
 * insert swaps a keyword's old row for the new one. The helper is built lazily, and every
 * getInstance call returns the same helper with the same DAO.
 */
package com.veldaren.rocketl.localsearch.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.veldaren.rocketl.localsearch.data.dao.SuggestedHistoryDao

/** The keywords searched and the page each opened. */
class SuggestedHistoryDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "suggested_history.db", null, 1) {
    private val dao = SuggestedHistoryDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        // The keyword is the primary key, which is what makes insertOrUpdate replace a row rather
        // than add one; time orders lookups newest first.
        db.execSQL("CREATE TABLE suggested_history (keyword TEXT PRIMARY KEY, url TEXT, time INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** The history DAO. */
    fun historyDao() = dao

    companion object {
        @Volatile
        private var instance: SuggestedHistoryDatabase? = null

        /**
         * Double-checked: the unlocked read serves the common case, and the second check inside
         * the lock stops two threads from each building a helper. The application context keeps
         * the singleton from holding an activity.
         */
        fun getInstance(context: Context): SuggestedHistoryDatabase = instance ?: synchronized(this) {
            instance ?: SuggestedHistoryDatabase(context.applicationContext).also { instance = it }
        }
    }
}
