/*
 * Reads the raw resource R.raw.omsdk_v1 as one UTF-8 string and turns a read IOException into an
 * UnsupportedOperationException for the caller.
 */
package com.dailymotion.android.player.sdk.iab

import android.content.Context
import com.dailymotion.android.R
import java.io.IOException

object OmidJsLoader {
    fun getOmidJs(context: Context): String {
        return try {
            context.resources.openRawResource(R.raw.omsdk_v1).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: IOException) {
            throw UnsupportedOperationException("Hum, omid resource not found", e)
        }
    }
}
