/*
 * Holds the store's emoji grid and its two purchase dialogs. EmojiAdapter binds each Emoji's local
 * image and a price label and reports taps to its listener. MissingCoinsIapFragment and
 * SeasonalPushFragment buy coin packs through the activity's BillingViewModel, so a paid pack
 * raises the balance that the store screens observe. openEmoji is one flag shared by every
 * adapter, changed only through setHasOpenEmoji.
 */
package com.veldaren.rocketl.emojistore.ui

import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.model.EmojiType
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import java.io.File
import java.net.URLConnection

/** The emoji grid of the store: each emoji's image and price; a tap hands it to [listener] as selected. */
class EmojiAdapter(private val emojis: List<Emoji>, private val listener: OnEmojiAdapterListener) : RecyclerView.Adapter<EmojiAdapter.EmojiHolder>() {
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

    class EmojiHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.emojiImage)
        val price: TextView = view.findViewById(R.id.emojiPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EmojiHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_emoji, parent, false))

    override fun onBindViewHolder(holder: EmojiHolder, position: Int) {
        val emoji = emojis[position]
        // Every emoji in the list needs a localPath: a null one throws here while binding.
        val file = File(emoji.localPath!!)
        Glide.with(holder.image).load(file).into(holder.image)
        // Seasonal is checked first, so a seasonal emoji shows emoji_seasonal even at price 0;
        // otherwise price 0 shows emoji_free whatever the type, and a price of 50 shows
        // emoji_price formatted with 50.
        holder.price.text = when {
            emoji.type == EmojiType.SEASONAL.toString() -> holder.price.context.getString(R.string.emoji_seasonal)
            emoji.price == 0 -> holder.price.context.getString(R.string.emoji_free)
            else -> holder.price.context.getString(R.string.emoji_price, emoji.price)
        }
        holder.itemView.setOnClickListener {
            // The MIME type is guessed from the file name's extension, "smile.png" giving
            // "image/png", and is null for an unknown extension; imageUrl is always null from the
            // grid.
            listener.onEmojiSelected(null, URLConnection.guessContentTypeFromName(file.name), file, emoji)
        }
    }

    override fun getItemCount() = emojis.size
}

/** Offers coins when an emoji costs more than the balance: the SKU's title and price, bought through the store. */
class MissingCoinsIapFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The SKU is rebuilt from the JSON kept in the arguments, so a recreated dialog still
        // shows the same pack.
        val sku = AugmentedSkuDetails(requireArguments().getString("sku"))
        // The purchase goes through the activity-scoped BillingViewModel with no result callback,
        // so a paid pack raises the balance but this dialog shows nothing of the outcome.
        return AlertDialog.Builder(requireContext()).setIcon(requireArguments().getInt("icon"))
            .setTitle(requireArguments().getString("badge")).setMessage("${sku.title} ${sku.price}")
            .setPositiveButton(sku.price) { _, _ -> ViewModelProvider(requireActivity())[BillingViewModel::class.java].purchaseCoins(requireActivity(), sku.sku) }
            .setNegativeButton(android.R.string.cancel, null).create()
    }

    companion object {
        /**
         * Only the SKU's JSON, the badge and the icon go into the arguments that onCreateDialog
         * reads back.
         */
        fun newInstance(sku: AugmentedSkuDetails, badge: String, iconRes: Int, backgroundRes: Int) = MissingCoinsIapFragment().apply {
            arguments = Bundle().apply { putString("sku", sku.originalJson); putString("badge", badge); putInt("icon", iconRes) }
        }
    }
}

/**
 * The seasonal offer shown instead of a purchase: the texts of its arguments ("title", "description",
 * "image", "originalPrice", "buttonText"), else the seasonal pack's title and price; the button buys the pack.
 */
class SeasonalPushFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_seasonal_push, container, false)
        // Without arguments an empty bundle is read, so each getString gives null and the title
        // and button fall back to the pack.
        val offer = arguments ?: Bundle()
        val billingViewModel = ViewModelProvider(requireActivity())[BillingViewModel::class.java]
        // The SKU list is read once as it stands, not observed; if the store has not answered yet,
        // pack is null and the title and button may stay empty.
        val pack = billingViewModel.inappSkuDetailsListLiveData.value?.firstOrNull { it.sku == SEASONAL_SKU }
        // A failed image load shows emoji_orange_ring.
        Glide.with(this).load(offer.getString("image")).error(R.drawable.emoji_orange_ring).into(view.findViewById(R.id.seasonalImage))
        view.findViewById<TextView>(R.id.seasonalTitle).text = offer.getString("title") ?: pack?.title
        view.findViewById<TextView>(R.id.seasonalDescription).text = offer.getString("description")
        view.findViewById<TextView>(R.id.seasonalOriginalPrice).apply {
            text = offer.getString("originalPrice")
            // The original price is struck through, beside the offer's price on the button.
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        val status = view.findViewById<TextView>(R.id.seasonalStatus)
        view.findViewById<Button>(R.id.seasonalBuyBtn).apply {
            text = offer.getString("buttonText") ?: pack?.price
            setOnClickListener {
                // Bought through purchaseCoins, "seasonal_coins_3100" adds the 3100 after its last
                // underscore to the balance; once the store lists it as owned, purchaseEmoji
                // counts seasonal emojis as bought.
                billingViewModel.purchaseCoins(requireActivity(), SEASONAL_SKU) { purchased ->
                    status.text = if (purchased) "" else getString(R.string.iap_not_purchased)
                }
            }
        }
        return view
    }

    companion object {
        /** The store's seasonal pack: the season's emojis and 3100 coins. */
        const val SEASONAL_SKU = "seasonal_coins_3100"

        fun newInstance(offer: Bundle? = null) = SeasonalPushFragment().apply { arguments = offer }
    }
}
