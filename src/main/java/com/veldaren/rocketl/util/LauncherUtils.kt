package com.veldaren.rocketl.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.veldaren.rocketl.AppInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.google.firebase.analytics.FirebaseAnalytics
import com.veldaren.rocketl.LauncherApp

/** Which launcher variant this build is, told by the application id. */
object LauncherUtils {
    private val packageName: String
        get() = LauncherApp.application.packageName

    /** Unread counts of the contacts' threads, by address. */
    @JvmField val unreadContactThreadMap = HashMap<String?, Int>()

    @JvmStatic fun isMessengerHomeLauncher() = packageName.startsWith("com.myhomescreen.messenger.home")
    @JvmStatic fun isMessengerLiteLauncher() = packageName == "com.myhomescreen.sms"
    @JvmStatic fun isMessengerLauncher() = isMessengerHomeLauncher() || isMessengerLiteLauncher()
    @JvmStatic fun isCouponLauncher() = packageName.startsWith("mobi.deallauncher.")
    @JvmStatic fun isFinanceLauncher() = packageName.startsWith("finance.trading.cryptocurrency.stocks.forex")
    @JvmStatic fun isSportsLauncher() = packageName.startsWith("com.mobi.sportshub")
    @JvmStatic fun isShieldLauncher() = packageName.startsWith("com.applock.launcher")
    @JvmStatic fun isEmailLauncher() = ".email" in packageName
    @JvmStatic fun isAccessLauncher() = ".access" in packageName
    @JvmStatic fun isMindfulLauncher() = ".mindful" in packageName
    @JvmStatic fun isWeatherLauncher() = ".weather" in packageName

    private fun browsers() = LauncherApp.application.packageManager
        .queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_ALL)

    /** Whether the package handles web links. */
    @JvmStatic fun isPackageABrowser(packageName: String) = browsers().any { it.activityInfo.packageName == packageName }

    /** The browser's label, or its package name when it has none. */
    @JvmStatic fun getBrowserName(packageName: String): String = browsers()
        .firstOrNull { it.activityInfo.packageName == packageName }
        ?.loadLabel(LauncherApp.application.packageManager)?.toString() ?: packageName

    /** The tracked source of an app opened from a list: sponsored or installed. */
    @JvmStatic fun getClickSource(appInfo: AppInfo?): String? = appInfo?.let { if (it.sponsored) "sponsored_app" else "installed_app" }
    /** A round copy of [bitmap]: the circle centred in it, transparent around; null without a bitmap. */
    @JvmStatic fun getBitmapClippedCircle(bitmap: Bitmap?): Bitmap? {
        bitmap ?: return null
        val size = minOf(bitmap.width, bitmap.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, (size - bitmap.width) / 2f, (size - bitmap.height) / 2f, paint)
        return out
    }

    /** Reports a campaign event to Google Analytics for Firebase. */
    @JvmStatic fun sendGoogleCampaignTrack(context: Context, event: String) =
        FirebaseAnalytics.getInstance(context).logEvent(event, null)
}

fun isMessengerLiteLauncher() = LauncherUtils.isMessengerLiteLauncher()
