package com.veldaren.rocketl.customcontent.sms.settings

import com.veldaren.rocketl.settings.SettingsLauncherActivity

/** The messenger's settings screen: the app's settings list. */
class AppSettingsActivity : SettingsLauncherActivity()
