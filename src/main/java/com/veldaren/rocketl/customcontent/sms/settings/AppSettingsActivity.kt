package com.veldaren.rocketl.customcontent.sms.settings

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.myhomescreen.messenger.home.emoji.lite.R

/** The messenger's settings screen. */
class AppSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.nav_sms_settings) })
    }
}
