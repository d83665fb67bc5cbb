package com.veldaren.rocketl.util

import android.content.Context

/** When the app was installed, for retention tracking. */
object TrackingRetention {
    @JvmStatic
    fun installTimeInMillis(context: Context): Long? =
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime.takeIf { it > 0 }
}
