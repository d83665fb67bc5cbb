package com.veldaren.rocketl.customcontent.sms.customizetheme

import android.content.Context
import com.veldaren.rocketl.R

/** The chat's look (background, font, text size and colours); constructing it reads the stored choices. */
class CustomThemeUtility(context: Context) {
    init {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        lastLocalBackground = prefs.getString("local_background", "unknown") ?: "unknown"
        currentBackground = prefs.getString("background_image", null)?.let { Background("image_type", it) }
            ?: Background("color_type", R.color.chat_background)
        currentSize = Size(prefs.getFloat("font_size", 16f))
        currentSentTextColor = Color.valueOf(prefs.getString("sent_text_color", Color.WHITE.name)!!)
        currentReceivedTextColor = Color.valueOf(prefs.getString("received_text_color", Color.BLACK.name)!!)
    }

    class Background(val backgroundType: String, val background: Any)
    class Font(val fontId: Int)
    class Size(val fontSize: Float)

    companion object {
        const val PREFS = "custom_theme"
        private var lastLocalBackground = "unknown"
        private var currentBackground = Background("color_type", R.color.chat_background)
        var currentFont = Font(R.font.chat_default)
        var currentSize = Size(16f)
        var currentSentTextColor = Color.WHITE
        var currentReceivedTextColor = Color.BLACK

        fun getLastLocalBackgroundResource() = lastLocalBackground
        fun getCurrentBackground() = currentBackground

        enum class Color(val colorId: Int) { WHITE(R.color.chat_text_white), BLACK(R.color.chat_text_black) }
    }
}
