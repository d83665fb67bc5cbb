package com.veldaren.rocketl.customcontent.sms.smsutils

import android.content.Context
import android.content.res.Configuration

object SmsHelper {
    /** Whether the device shows its dark (night) theme now. */
    fun isNightModeEnabled(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
