package com.veldaren.rocketl.customcontent.sms.chat

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.navigation.NavigationView
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.customcontent.ScreenState
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingDao
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomThemeUtility
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeActivity
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeOrigin
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.prediction.PredictionsView
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.util.isMessengerLiteLauncher
import com.veldaren.rocketl.util.trackEvent
import com.veldaren.rocketl.views.WrapContentLinearLayoutManager

import java.io.File

import timber.log.Timber

/**
 * Hosts one SMS conversation and answers callbacks from its fragments, the polling service, the
 * chat adapter, rewarded ads and the emoji and attachment pickers.
 */
class SMSChatActivity : AppCompatActivity(),
    ContactView, SMSReplyFragment.OnSMSReplyFragmentActionListener, SMSRecipientFragment.OnSMSRecipientListener,
    ChatGalleryFragment.ChatGalleryFragmentListener, SMSFavoritesFragment.OnSMSFavoritesFragmentListener,
    SMSSettingsFragment.OnSettingsFragmentListener,
    SMSPollingService.Callback, ChatAdapter.ChatAdapterListener, AdmobRewardedManager.RewardAdListener, EmojiAdapter.OnEmojiAdapterListener,
    CustomGIFFragment.CustomGIFFragmentListener, ContactAttachmentFragment.ContactAttachmentFragmentListener {

    private var adapter: ChatAdapter? = null
    private var chatRecipients = ArrayList<ChatRecipient>()
    private lateinit var toastLayout: View
    private lateinit var toastText: TextView
    private var blocked = false
    private lateinit var contactBlockingDao: ContactBlockingDao
    private val REPLY_FRAGMENT: String
    private val SETTING_FRAGMENT: String

    private var isGroupChat = false
    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null

    companion object {
        /**
         * Shared by every instance of this activity. The reply fragment and the fixed-address
         * check in showChat read this thread, not the thread being rendered.
         */
        private var lastOpenedThread: SMSThread? = null
    }

    private fun setupBackground() {

        // A local background file takes priority over the theme image. The "unknown" value means
        // no local file has been chosen.
        if (CustomThemeUtility.getLastLocalBackgroundResource() != "unknown") {

            Glide.with(this)
                .load(File(CustomThemeUtility.getLastLocalBackgroundResource()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(CenterCrop())
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        findViewById<RecyclerView>(R.id.chatRecyclerView).background = resource
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } else if (CustomThemeUtility.getCurrentBackground().backgroundType == "image_type") {
            Glide.with(this)
                .load(CustomThemeUtility.getCurrentBackground().background as String)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(CenterCrop())
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        findViewById<RecyclerView>(R.id.chatRecyclerView).background = resource
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } else {
            // Fallback: the theme background is used as a color resource id. The cast throws if it
            // holds anything other than an Int.
            findViewById<RecyclerView>(R.id.chatRecyclerView).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    CustomThemeUtility.getCurrentBackground().background as Int
                )
            )
        }
    }

    private fun updateUI(state: ScreenState<SMSChatState>) {
        when (state) {
            is ScreenState.Loading -> showLoading()
            is ScreenState.Error -> onStateError(state)
            is ScreenState.Render -> {
                when (val renderState = state.renderState) {
                    is SMSChatState.ShowChat -> showChat(renderState)
                    is SMSChatState.ShowComposer -> showComposer()
                }
            }
        }
    }

    private fun isContactBlocked(thread: SMSThread): Boolean {
        try {
            // Below API 24 the DAO is never created, so this returns the stored flag without a
            // query.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return blocked

            blocked = contactBlockingDao.queryBlockedContacts(0).contains(thread.address)

        } catch (e: Exception) {
            Timber.e(e)
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name, e.stackTraceToString())
        }
        return blocked
    }

    private fun showLoading() {
        Timber.d("showLoading")

    }

    // Scrolls to the latest message when the chat list gets shorter.
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
        if (bottom < oldBottom) {
            scrollToLatest()
        }
    }

    private val adapterDataObserver: RecyclerView.AdapterDataObserver

    private fun showChat(chat: SMSChatState.ShowChat) {
        // Exactly one recipient shows the call icon. More than one marks the chat as a group. A
        // null or empty recipient list does neither.
        if (chat.thread.getChatRecipients()?.size == 1) {
            findViewById<ImageView>(R.id.chatPhone).visibility = View.VISIBLE
        } else if ((chat.thread.getChatRecipients()?.size ?: 0) > 1) {
            isGroupChat = true
        }

        findViewById<LinearLayout>(R.id.toolbarContainer).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.newConvoContainer).visibility = View.GONE

        // Reverse layout plus stackFromEnd keeps the newest items anchored at the bottom of the
        // list.
        val layoutManager = WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, true)
        layoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager = layoutManager

        adapter = ChatAdapter(this)
        findViewById<RecyclerView>(R.id.chatRecyclerView).adapter = adapter

        chatViewModel.chatItemsLiveData?.observe(this, Observer { updateChatFeed(it) })
        adapter?.registerAdapterDataObserver(adapterDataObserver)

        val replyFragment = SMSReplyFragment.newInstance(lastOpenedThread?.address)
        // commitAllowingStateLoss does not throw if this runs after state was saved. The
        // transaction can then be lost when the activity is restored.
        supportFragmentManager.beginTransaction()
            .add(R.id.chat_root, replyFragment, REPLY_FRAGMENT)
            .commitAllowingStateLoss()

        // replace, unlike add, swaps out any settings fragment already in the container.
        supportFragmentManager.beginTransaction()
            .replace(R.id.chatSettingsContainer, SMSSettingsFragment(), SETTING_FRAGMENT)
            .commitAllowingStateLoss()
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE

        findViewById<PredictionsView>(R.id.chatPredictionsView).setOnPredictionClickListener(
            ChatPredictionClickListener(
                replyFragment
            )
        )

        findViewById<ImageView>(R.id.chatPhone).setOnClickListener {
            try {
                // A null address produces the text "tel:null".
                val phone = "tel:" + chat.thread.address?.trim()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(phone)
                startActivity(intent)
                trackEvent("sms_phone_clicked")
            } catch (e: java.lang.Exception) {
                Timber.e(e)
                smsTrackingEventsHelper?.trackCrashEvent(this::class.java.name, e.stackTraceToString())
            }
        }

        // A thread with this fixed address gets the drawer menu button instead of the call icon.
        if (lastOpenedThread?.address == "88880000") {
            trackEvent("messenger_thread_opened")
            findViewById<ImageView>(R.id.chatPhone).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.chatMenu).visibility = View.VISIBLE
        }

        if (isMessengerLiteLauncher())
        {
            // INVISIBLE keeps the icon's layout space. Its click listener below is still attached.
            findViewById<ImageView>(R.id.chatCustomization).visibility = View.INVISIBLE
            findViewById<NavigationView>(R.id.chatMenuItems).menu.findItem(R.id.nav_chat_customize).isVisible = false
        }
        findViewById<ImageView>(R.id.chatCustomization).setOnClickListener {
            trackEvent("sms_open_chat_customization", CustomizeThemeOrigin.CHAT_TOOLBAR.location)
            startActivity(
                Intent(
                    this,
                    CustomizeThemeActivity::class.java
                )
            )
        }

        findViewById<NavigationView>(R.id.chatMenuItems).setNavigationItemSelectedListener { item: MenuItem ->

            when (item.itemId) {
                R.id.nav_chat_customize -> {
                    showComposer()
                    trackEvent("sms_open_chat_customization", CustomizeThemeOrigin.CHAT_TOOLBAR.location)
                    findViewById<DrawerLayout>(R.id.chatDrawer).closeDrawers()
                    startActivity(
                        Intent(
                            this,
                            CustomizeThemeActivity::class.java
                        )
                    )
                }
                R.id.nav_chat_delete -> {
                    // Deletion starts at once. The dialog only acknowledges it and does not ask
                    // for confirmation.
                    val alertDialogBuilder = AlertDialog.Builder(this)
                        .setPositiveButton(R.string.okay) { dialog, _ ->
                            dialog.dismiss()
                        }

                    alertDialogBuilder.show()

                    chat.thread.threadId?.let { threadId ->
                        chatViewModel.deleteThread(Uri.parse(threadId), this)
                    }
                }
            }

            // Returning true marks the item as handled for every menu id, including unknown ones.
            return@setNavigationItemSelectedListener true
        }

        findViewById<ImageButton>(R.id.chatMenu).setOnClickListener {
            findViewById<DrawerLayout>(R.id.chatDrawer).openDrawer(Gravity.END)
        }

        // Add-contact is offered only when the thread has no usable contact name, either null or
        // blank.
        val addContactVisibility = chat.thread.contactName.isNullOrBlank()
        // Contact blocking needs API 24 (N) or later.
        val blockContactAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility =
            if (addContactVisibility || blockContactAvailable) View.VISIBLE else View.GONE
        findViewById<CardView>(R.id.contact_block_cv).visibility =
            if (blockContactAvailable) View.VISIBLE else View.GONE
        findViewById<CardView>(R.id.contact_add_cv).visibility =
            if (addContactVisibility) View.VISIBLE else View.GONE

        if (blockContactAvailable) {
            showChatOptions(true)

            // Must be created before isContactBlocked. It is never initialized below API 24, and
            // nothing on that path touches it.
            contactBlockingDao = ContactBlockingDao(this)
            blocked = isContactBlocked(chat.thread)

            if (blocked) {
                findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.unblock_contact)
                findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_unblocked_contact))
                // toastText and toastLayout are lateinit and must be set before showChat runs.
                toastText.text = resources.getString(R.string.blocked_contact_message)

                Toast(this).apply {
                    duration = Toast.LENGTH_SHORT
                    view = toastLayout
                    show()
                }
            } else {
                findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.block_contact)
                findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_blocked_contact))
            }

            findViewById<CardView>(R.id.contact_block_cv).setOnClickListener {
                try {
                    // In both branches the DAO call comes first. If it throws, the labels, icon,
                    // toast and the blocked flag keep their old values.
                    if (blocked) {
                        contactBlockingDao.unblockContact(chat.thread.address.toString())
                        findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.block_contact)
                        findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_blocked_contact))

                        toastText.text = resources.getString(R.string.unblock_toast)
                        Toast(this).apply {
                            duration = Toast.LENGTH_SHORT
                            view = toastLayout
                            show()
                        }


                        blocked = false
                        findViewById<ImageView>(R.id.chatPhone).visibility = View.VISIBLE
                        trackEvent("messenger_unblock_contact")
                        findViewById<LinearLayout>(R.id.bottom_card_holder).visibility = View.VISIBLE


                    } else {

                        contactBlockingDao.blockContact(chat.thread?.contactName, chat.thread.address)

                        findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.unblock_contact)
                        findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_unblocked_contact))
                        toastText.text = resources.getString(R.string.block_toast)

                        Toast(this).apply {
                            duration = Toast.LENGTH_SHORT
                            view = toastLayout
                            show()
                        }

                        blocked = true
                        findViewById<ImageView>(R.id.chatPhone).visibility = View.GONE
                        trackEvent("messenger_block_contact")
                        // When blockThread returns true the task is also removed from recents.
                        // Otherwise only this activity closes.
                        if (chatViewModel.blockThread(Uri.parse(chat.thread.threadId), this))
                            finishAndRemoveTask()
                        else
                            finish()
                    }

                } catch (e: Exception) {
                    Timber.e(e)
                    smsTrackingEventsHelper?.trackCrashEvent(this::class.java.name, e.stackTraceToString())
                }
            }
        } else {
            showChatOptions(false)
        }
        findViewById<CardView>(R.id.contact_add_cv).setOnClickListener {
            if (addContactVisibility) {
                // isGroupChat is set only when there is more than one recipient, so the list is
                // non-null on this path.
                if (this.isGroupChat) {
                    smsTrackingEventsHelper?.trackMessengerEvent(SmsTrackingEventsHelper.GROUP_CHAT_THREAD_ADD_CONTACT_CLICKED)
                    addContactInitByPhones(this,chat.thread.getChatRecipients()!!.getRecipientsPhones(),chat.thread.getChatRecipients()!!.getRecipientsNames())
                } else {
                    addContactInitByPhone(this,chat.thread.address.toString())
                }
            }
        }
        // Runs after every listener is attached, so the bound thread already has working controls.
        bindOpenedChat(chat.thread)

        findViewById<RecyclerView>(R.id.chatRecyclerView).addOnLayoutChangeListener(layoutChangeListener)
    }



}
