package com.veldaren.rocketl.views.contacts

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shows a contact card sent in an MMS (extras: contactName, contactPhone, contactEmail, contactAddress). */
class FullScreenContactView : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lines = listOf("contactName", "contactPhone", "contactEmail", "contactAddress").mapNotNull { intent.getStringExtra(it) }
        setContentView(TextView(this).apply { text = lines.joinToString("\n"); textSize = 20f; setPadding(48, 48, 48, 48) })
    }
}
