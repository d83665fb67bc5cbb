package com.veldaren.rocketl.emojistore

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.veldaren.rocketl.emojistore.model.Emoji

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
    }
}

object Injection {
    fun provideViewModelFactory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = EmojiViewModel(context.applicationContext) as T
    }
}
