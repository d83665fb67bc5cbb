/*
 * Lists conversations for sharing an emoji, with one text row per thread. Tapping a row sends the
 * emoji and the current coin status to the activity's BillingViewModel. If the purchase goes
 * through, the chat opens with the thread and the share Uri as extras. If coins are missing, the
 * listener gets the emoji's price. Rows arrive through the PagedListAdapter, and DIFF decides when
 * a row is rebound.
 */
package com.veldaren.rocketl.customcontent.sms.share

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.model.EmojiPurchaseResult
import com.veldaren.rocketl.iap.BillingViewModel

/**
 * The conversations of the share dialog. Picking one buys the emoji if need be and opens that chat
 * with the emoji's file ("shareUri"); short of coins, the listener is asked for them.
 */
class ShareMessengerAdapter(
    private val listener: ShareMessengerListener,
    private val shareUri: String,
    private val emoji: Emoji,
    private val activity: FragmentActivity,
    threads: ArrayList<SMSThread>
) : PagedListAdapter<SMSThread, ShareMessengerAdapter.ThreadHolder>(DIFF) {

    interface ShareMessengerListener {
        fun onCoinsNeeded(coins: String)
    }

    /**
     * Scoped to the activity, so every user of the same activity shares this one BillingViewModel.
     */
    private val billingViewModel = ViewModelProvider(activity)[BillingViewModel::class.java]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ThreadHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: ThreadHolder, position: Int) {
        val thread = getItem(position) ?: return
        // Recipients are joined with ", " through their toString. When the list is null, the row
        // falls back to the address.
        holder.name.text = thread.chatRecipients?.joinToString() ?: thread.address
        // The listener is set again on every bind, so a recycled row always shares its current
        // thread.
        holder.name.setOnClickListener { shareTo(thread) }
    }

    private fun shareTo(thread: SMSThread) {
        // Passes the current coin balance from the LiveData, which may be null if no value has
        // been posted yet.
        billingViewModel.purchaseEmoji(emoji, billingViewModel.coinsStatusLiveData.value) { purchased, result ->
            if (purchased) {
                activity.startActivity(Intent(activity, SMSChatActivity::class.java).putExtra("thread", thread).putExtra("shareUri", shareUri))
            } else if (result == EmojiPurchaseResult.MissingCoins) {
                // Other failures that are not missing coins end here silently.
                listener.onCoinsNeeded(emoji.price.toString())
            }
        }
    }

    class ThreadHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<SMSThread>() {
            override fun areItemsTheSame(old: SMSThread, new: SMSThread) = old.id == new.id
            // Only id and snippet are compared, so a change in read state or pinning alone does
            // not rebind the row.
            override fun areContentsTheSame(old: SMSThread, new: SMSThread) = old.id == new.id && old.msg == new.msg
        }
    }
}
