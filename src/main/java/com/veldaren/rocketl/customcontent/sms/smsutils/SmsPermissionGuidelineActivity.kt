package com.veldaren.rocketl.customcontent.sms.smsutils

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.myhomescreen.messenger.home.emoji.lite.R

/** Shows, beside the system's default SMS app prompt, how to choose this app; a tap closes it. */
class SmsPermissionGuidelineActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 20f
            text = getString(R.string.sms_permission_guideline, getString(R.string.app_name))
            setOnClickListener { finish() }
        })
    }
}
