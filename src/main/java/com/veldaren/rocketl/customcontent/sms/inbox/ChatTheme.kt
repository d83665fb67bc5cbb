package com.veldaren.rocketl.customcontent.sms.inbox

import androidx.preference.PreferenceManager
import com.veldaren.rocketl.LauncherApp

/** The chat theme chosen for the built-in Messenger Home conversation. */
var themeValue: String
    get() = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application)
        .getString("messenger_home_thread_theme", null) ?: "messenger_home_thread_theme_original"
    set(value) = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application).edit()
        .putString("messenger_home_thread_theme", value).apply()
