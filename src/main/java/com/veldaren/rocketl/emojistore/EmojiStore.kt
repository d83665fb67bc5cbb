package com.veldaren.rocketl.emojistore

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.emojistore.model.Emoji
import org.json.JSONArray
import java.io.File

/** Counts how often each emoji is used. */
class EmojiViewModel(private val context: Context) : ViewModel() {
    fun updateEmojiUsedCount(emoji: Emoji) {
        val prefs = context.getSharedPreferences(USED_COUNT, Context.MODE_PRIVATE)
        emoji.localPath?.let { prefs.edit().putInt(it, prefs.getInt(it, 0) + 1).apply() }
    }

    companion object {
        private const val USED_COUNT = "emoji_used_count"

        /** The images of the emojis used so far, most used first. */
        fun usedEmojiPaths(context: Context): List<String> =
            context.getSharedPreferences(USED_COUNT, Context.MODE_PRIVATE).all.entries.sortedByDescending { it.value as Int }.map { it.key }

        /** The store's emojis (res/raw/emoji_catalogue), those bought marked so, each image copied to the app's files on first use. */
        fun catalogue(context: Context): List<Emoji> {
            val res = context.resources
            val entries = JSONArray(res.openRawResource(R.raw.emoji_catalogue).bufferedReader().use { it.readText() })
            val dir = File(context.filesDir, "emojis").apply { mkdirs() }
            // What was bought with coins (BillingViewModel.purchaseEmoji keeps it beside the balance).
            val bought = context.getSharedPreferences("coins", Context.MODE_PRIVATE)
            return (0 until entries.length()).map { i ->
                val entry = entries.getJSONObject(i)
                val image = File(dir, entry.getString("image") + ".png")
                if (!image.exists()) res.openRawResource(res.getIdentifier(entry.getString("image"), "drawable", context.packageName))
                    .use { input -> image.outputStream().use { input.copyTo(it) } }
                Emoji(bought.getBoolean(image.path, false), image.path, entry.getInt("price"), entry.getString("type"))
            }
        }
    }
}

object Injection {
    fun provideViewModelFactory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = EmojiViewModel(context.applicationContext) as T
    }
}
