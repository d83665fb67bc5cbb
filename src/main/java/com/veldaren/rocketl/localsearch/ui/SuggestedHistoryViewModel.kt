package com.veldaren.rocketl.localsearch.ui

import androidx.lifecycle.ViewModel
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.localsearch.data.db.SuggestedHistoryDatabase

/** The keywords searched and the page each opened, newest kept per keyword. */
class SuggestedHistoryViewModel : ViewModel() {
    fun insertOrUpdateByKeyword(keyword: String, url: String) {
        SuggestedHistoryDatabase.getInstance(LauncherApp.application).historyDao().insertOrUpdate(keyword, url)
    }
}
