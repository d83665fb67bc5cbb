package com.veldaren.rocketl.customcontent.sms.contactblocking

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The blocked contacts, one a line. */
class ContactBlockingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = ContactBlockingDao(this@ContactBlockingActivity).queryBlockedContacts(0).joinToString("\n") })
    }
}
