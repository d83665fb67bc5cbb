package com.veldaren.rocketl.emojistore.ui

import androidx.fragment.app.DialogFragment
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import java.io.File

/** The emoji grid of the store. (Smallest form: the listener its hosts implement; the store is issue 8's.) */
class EmojiAdapter {
    companion object {
        /** Whether an emoji of the grid is open (its share dialog showing). */
        var openEmoji = false
            private set

        fun setHasOpenEmoji(open: Boolean) {
            openEmoji = open
        }
    }

    interface OnEmojiAdapterListener {
        fun onEmojiSelected(imageUrl: String?, mime: String?, file: File?, emoji: Emoji)
        fun onRecentEmojiClicked(imageUrl: String?, mime: String?, file: File?, emoji: Emoji)
    }
}

/** Offers coins when an emoji costs more than the balance. (Smallest form, issue 8.) */
class MissingCoinsIapFragment : DialogFragment() {
    companion object {
        fun newInstance(sku: AugmentedSkuDetails, badge: String, iconRes: Int, backgroundRes: Int) = MissingCoinsIapFragment()
    }
}

/** The seasonal offer shown instead of a purchase. (Smallest form, issue 8.) */
class SeasonalPushFragment : DialogFragment() {
    companion object {
        fun newInstance() = SeasonalPushFragment()
    }
}
