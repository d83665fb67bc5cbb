package com.veldaren.rocketl.customcontent.sms.customizetheme

import android.content.Context
import com.veldaren.rocketl.R
import com.veldaren.rocketl.util.Utils

/** The chat's look (background, font, text size and colours); constructing it reads the stored choices. */
class CustomThemeUtility(context: Context) {
    init {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        lastLocalBackground = prefs.getString("local_background", "unknown") ?: "unknown"
        currentBackground = prefs.getString("background_image", null)?.let { Background("image_type", it) }
            ?: Background("color_type", R.color.chat_background)
        currentSize = Size.valueOf(prefs.getString("text_size", Size.REGULAR.name)!!)
        currentSentTextColor = Color.valueOf(prefs.getString("sent_text_color", Color.WHITE.name)!!)
        currentReceivedTextColor = Color.valueOf(prefs.getString("received_text_color", Color.BLACK.name)!!)
    }

    class Background(val backgroundType: String, val background: Any)
    class Font(val fontId: Int)

    companion object {
        const val PREFS = "custom_theme"
        private var lastLocalBackground = "unknown"
        private var currentBackground = Background("color_type", R.color.chat_background)
        var currentFont = Font(R.font.chat_default)
        var currentSize = Size.REGULAR
        var currentSentTextColor = Color.WHITE
        var currentReceivedTextColor = Color.BLACK

        fun getLastLocalBackgroundResource() = lastLocalBackground
        fun getCurrentBackground() = currentBackground

        /** The chat's text sizes (sp); the premium ones need the purchase. */
        enum class Size(val sizeName: String, val fontSize: Float, val isPremium: Boolean) {
            SMALL("small", 14f, false), REGULAR("regular", 16f, false), MEDIUM("medium", 18f, true), LARGE("large", 20f, true)
        }

        /** Tracks a size tapped for preview ([preview]) or saved. */
        fun trackSize(size: Size, preview: Boolean) =
            Utils.trackEvent(if (preview) "customize_size_previewed" else "customize_size_saved", null, mapOf("size" to size.sizeName))

        /** Saves [size] as the chat's text size. */
        fun saveSize(context: Context, size: Size) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("text_size", size.name).apply()
            currentSize = size
            trackSize(size, false)
        }

        enum class Color(val colorId: Int) { WHITE(R.color.chat_text_white), BLACK(R.color.chat_text_black) }
    }
}
