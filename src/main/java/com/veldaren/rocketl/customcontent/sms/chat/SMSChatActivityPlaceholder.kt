package com.veldaren.rocketl.customcontent.sms.chat

import androidx.appcompat.app.AppCompatActivity

/** Until SMSChatActivity.kt (issue 7) comes into the build: the class the inbox starts. Delete then. */
class SMSChatActivity : AppCompatActivity()
