package com.veldaren.rocketl.util

import com.veldaren.rocketl.LauncherApp

/** Which launcher variant this build is, told by the application id. */
object LauncherUtils {
    private val packageName: String
        get() = LauncherApp.application.packageName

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
}

fun isMessengerLiteLauncher() = LauncherUtils.isMessengerLiteLauncher()
