package com.veldaren.rocketl.util

import android.content.Context

/** When the app was installed, for retention tracking. */
object TrackingRetention {
    @JvmStatic
    fun installTimeInMillis(context: Context): Long? =
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime.takeIf { it > 0 }

    /** Whether the app was installed less than a day ago; null when the install time is unknown. */
    @JvmStatic
    fun isDayOneTracked(context: Context): Boolean? =
        installTimeInMillis(context)?.let { System.currentTimeMillis() - it < 24 * 60 * 60 * 1000L }
}
