package com.veldaren.rocketl.emojistore.model

import java.io.File

/** An emoji of the store: bought or not, and its image on the device. */
class Emoji(var purchased: Boolean = false, var localPath: String? = null, var price: Int = 0)

enum class EmojiPurchaseResult { Purchased, IAPRedirect, MissingCoins }

data class SelectedEmojiInfo(val emoji: Emoji, val imageUrl: String?, val mime: String?, val file: File?)
