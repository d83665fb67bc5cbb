package com.veldaren.rocketl.customcontent.sms.smsutils

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.myhomescreen.messenger.home.emoji.lite.R

/** Shown beside the system's default-SMS prompt: what to choose there. */
class SmsPermissionGuidelineActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.sms_permission_guideline) })
    }
}
