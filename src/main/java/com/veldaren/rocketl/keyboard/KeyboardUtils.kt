package com.veldaren.rocketl.keyboard

import android.content.Context
import android.content.Intent
import com.veldaren.rocketl.browser.BrowserActivity

object KeyboardUtils {
    /** An intent for the in-app browser; the caller sets its URL. */
    @JvmStatic
    fun getBrowserActivityForBigKeyboard(context: Context): Intent = Intent(context, BrowserActivity::class.java)
}
