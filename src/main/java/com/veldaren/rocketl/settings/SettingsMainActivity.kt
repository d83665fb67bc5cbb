package com.veldaren.rocketl.settings

import androidx.appcompat.app.AppCompatActivity

/** The messenger's settings screen. */
class SettingsMainActivity : AppCompatActivity()
