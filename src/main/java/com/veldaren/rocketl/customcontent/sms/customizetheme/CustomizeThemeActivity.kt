package com.veldaren.rocketl.customcontent.sms.customizetheme

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.myhomescreen.messenger.home.emoji.lite.R

/** The chat theme screen. */
open class CustomizeThemeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.nav_sms_customize) })
    }
}
