package com.veldaren.rocketl.emojistore

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.veldaren.rocketl.emojistore.model.Emoji

/** Counts how often each emoji is used. (Smallest form: the emoji store is issue 8's.) */
class EmojiViewModel(private val context: Context) : ViewModel() {
    fun updateEmojiUsedCount(emoji: Emoji) {
        val prefs = context.getSharedPreferences("emoji_used_count", Context.MODE_PRIVATE)
        emoji.localPath?.let { prefs.edit().putInt(it, prefs.getInt(it, 0) + 1).apply() }
    }
}

object Injection {
    fun provideViewModelFactory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = EmojiViewModel(context.applicationContext) as T
    }
}
