package com.veldaren.rocketl.customcontent.sms.customizetheme

import androidx.appcompat.app.AppCompatActivity

/** The chat customization screen. (Smallest form: the chat opens it; its pickers are issue 8's.) */
class CustomizeThemeActivity : AppCompatActivity()
