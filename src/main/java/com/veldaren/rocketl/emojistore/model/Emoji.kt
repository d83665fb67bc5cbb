package com.veldaren.rocketl.emojistore.model

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/** An emoji of the store: bought or not, its image on the device, its price in coins and its [EmojiType] name. */
class Emoji(var purchased: Boolean = false, var localPath: String? = null, var price: Int = 0, var type: String? = null) : Parcelable {
    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeInt(if (purchased) 1 else 0); p.writeString(localPath); p.writeInt(price); p.writeString(type)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Emoji> {
        override fun createFromParcel(p: Parcel) = Emoji(p.readInt() == 1, p.readString(), p.readInt(), p.readString())
        override fun newArray(size: Int) = arrayOfNulls<Emoji>(size)
    }
}

/** Free and paid emojis are bought with coins; seasonal ones come with their season's offer, not for coins. */
enum class EmojiType { FREE, PAID, SEASONAL }

enum class EmojiPurchaseResult { Purchased, IAPRedirect, MissingCoins }

data class SelectedEmojiInfo(val emoji: Emoji, val imageUrl: String?, val mime: String?, val file: File?)
