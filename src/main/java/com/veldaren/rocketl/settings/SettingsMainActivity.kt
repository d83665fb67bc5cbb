package com.veldaren.rocketl.settings

/** The messenger's settings screen: the app's settings list. */
class SettingsMainActivity : SettingsLauncherActivity()
