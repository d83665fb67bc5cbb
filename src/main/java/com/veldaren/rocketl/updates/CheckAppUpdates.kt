package com.veldaren.rocketl.updates

import android.content.Context
import com.veldaren.rocketl.util.Utils

/** Looks for a newer version of the app in the store; the store's update service can't be had here, so none is found. */
class CheckAppUpdates(private val context: Context) {
    fun check() {
        Utils.trackEvent("app_update_checked", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
    }
}
