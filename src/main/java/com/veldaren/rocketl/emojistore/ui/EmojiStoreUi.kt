package com.veldaren.rocketl.emojistore.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.android.vending.billing.BillingService
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import java.io.File

/** The emoji grid of the store. */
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

/** Offers coins when an emoji costs more than the balance: the SKU's title and price, bought through the store. */
class MissingCoinsIapFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val sku = AugmentedSkuDetails(requireArguments().getString("sku"))
        return AlertDialog.Builder(requireContext()).setIcon(requireArguments().getInt("icon"))
            .setTitle(requireArguments().getString("badge")).setMessage("${sku.title} ${sku.price}")
            .setPositiveButton(sku.price) { _, _ -> BillingService.launchPurchase(requireActivity(), sku.sku) {} }
            .setNegativeButton(android.R.string.cancel, null).create()
    }

    companion object {
        fun newInstance(sku: AugmentedSkuDetails, badge: String, iconRes: Int, backgroundRes: Int) = MissingCoinsIapFragment().apply {
            arguments = Bundle().apply { putString("sku", sku.originalJson); putString("badge", badge); putInt("icon", iconRes) }
        }
    }
}

/** The seasonal offer shown instead of a purchase. */
class SeasonalPushFragment : DialogFragment() {
    companion object {
        fun newInstance() = SeasonalPushFragment()
    }
}
