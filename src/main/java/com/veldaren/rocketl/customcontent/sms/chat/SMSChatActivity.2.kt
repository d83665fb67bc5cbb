package com.veldaren.rocketl.customcontent.sms.chat

import android.content.ContentValues
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.ads.InboxChatAdMobLoader
import com.veldaren.rocketl.customcontent.sms.inbox.getThemeValue
import com.veldaren.rocketl.customcontent.sms.inbox.setThemeValue
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.model.MmsAttachment
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.FileUtils
import com.veldaren.rocketl.util.Utils
import kotlinx.android.synthetic.main.activity_sms_chat.*
import me.drakeet.support.toast.ToastCompat
import mystickers.com.stickerlibrary.model.Sticker
import mystickers.com.stickerlibrary.picker.OnStickerSelectedListener
import timber.log.Timber

class SMSChatActivity : AppCompatActivity(), ContactView,
    SMSReplyFragment.OnSMSReplyFragmentActionListener,
    SMSRecipientFragment.OnSMSRecipientListener,
    ChatGalleryFragment.ChatGalleryFragmentListener,
    SMSFavoritesFragment.OnSMSFavoritesFragmentListener,
    SMSSettingsFragment.OnSettingsFragmentListener,
    SMSPollingService.Callback,
    ChatAdapter.ChatAdapterListener,
    AdmobRewardedManager.RewardAdListener,
    EmojiAdapter.OnEmojiAdapterListener,
    CustomGIFFragment.CustomGIFFragmentListener,
    ContactAttachmentFragment.ContactAttachmentFragmentListener {

    private lateinit var fileChooserDelegate: FileChooserDelegate
    /**
     * Tags must stay distinct, or a lookup by tag would return the wrong fragment.
     */
    private val GALLERY_FRAGMENT = "GALLERY_FRAGMENT"
    private val CUSTOM_GIF_FRAGMENT = "CUSTOM_GIF_FRAGMENT"
    private val CONTACT_ATTACHMENT_FRAGMENT = "CONTACT_ATTACHMENT_FRAGMENT"

    private var adapter: ChatAdapter? = null
    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null

    private var tempThemeValue: String? = null

    // Confirms the previewed chat theme; the first time a theme is chosen a welcome message is emulated.
    private fun onChatViewThemeSetClicked() {
        // tempThemeValue may be null; it is written as is, then read back through getThemeValue()
        // for tracking.
        setThemeValue(tempThemeValue)
        chatViewThemeSet.visibility = View.GONE
        chatMenu.visibility = View.VISIBLE
        fireChatThemeTrack(getThemeValue())
        // The flag is set only after the message is inserted and the view model is told, so the
        // welcome message is emulated once per install of the setting, not on every theme change.
        if (!SettingsItemPresenter.getInstance(this).chatThemeFlag) {
            emulateMessagesForMessengerHomeThemeChosenPush()
            chatViewModel.onNewMessageReceived()
            SettingsItemPresenter.getInstance(this).chatThemeFlag = true
        }
        // Redraws every row so existing bubbles pick up the newly stored theme.
        adapter?.notifyDataSetChanged()
    }

    private fun fireChatThemeTrack(theme: String?) {
        val colorPosMap = adapter?.getColorPosMap()
        // An unrecognised or null theme fires no event.
        when (theme) {
            "messenger_home_thread_theme_bet" -> {
                Timber.i("chat button clicked MESSENGER_HOME_THREAD_THEME_BET")
                // If the adapter is null or the color has no entry, "pos" becomes the string
                // "null" rather than being omitted.
                var params = mapOf("color" to "blue", "pos" to colorPosMap?.get("blue").toString())
                Timber.i("bindThemeEdit params $params")
                Utils.trackEvent("messenger_thread_be_set", "blue", params)
            }
            "messenger_home_thread_theme_original" -> {
                Timber.i("chat button clicked MESSENGER_HOME_THREAD_THEME_ORIGINAL")
                var params = mapOf("color" to "original", "pos" to colorPosMap?.get("original").toString())
                Timber.i("bindThemeEdit params $params")
                Utils.trackEvent("messenger_thread_be_set", "original")
            }
            "messenger_home_thread_theme_alpha" -> {
                Timber.i("chat button clicked MESSENGER_HOME_THREAD_THEME_ALPHA")
                var params = mapOf("color" to "pink", "pos" to colorPosMap?.get("pink").toString())
                Timber.i("bindThemeEdit params $params")
                Utils.trackEvent("messenger_thread_be_set", "pink", params)
            }
            "messenger_home_thread_theme_delta" -> {
                Timber.i("chat button clicked MESSENGER_HOME_THREAD_THEME_DELTA")
                var params = mapOf("color" to "green", "pos" to colorPosMap?.get("green").toString())
                Timber.i("bindThemeEdit params $params")
                Utils.trackEvent("messenger_thread_be_set", "green", params)
            }
            "messenger_home_thread_theme_gamma" -> {
                Timber.i("chat button clicked MESSENGER_HOME_THREAD_THEME_GAMMA")
                var params = mapOf("color" to "black", "pos" to colorPosMap?.get("black").toString())
                Timber.i("bindThemeEdit params $params")
                Utils.trackEvent("messenger_thread_be_set", "black", params)
            }
        }
    }

    private fun setChatTheme(theme: String) {
        // Any failure, such as a missing view or an unparsable color, is logged and reported
        // instead of crashing; setters already run in the branch stay applied.
        try {
            when (theme) {
                "messenger_home_thread_theme_bet" -> {
                    chatToolbar.setBackgroundColor(Color.parseColor("#76B5FE"))
                    chatNameTextView.setTextColor(Color.parseColor("#FFFFFF"))
                    chatBack.setColorFilter(Color.parseColor("#FFFFFF"))
                    chatMenu.setColorFilter(Color.parseColor("#FFFFFF"))
                    chatViewThemeSet.setBackgroundResource(R.drawable.ic_button_blue)
                    chatRecyclerView.backgroundTintList =
                        ColorStateList.valueOf(Color.parseColor("#F9F9F9"))
                    // The reply bar may be absent from the current layout; its attachment and send
                    // buttons are tinted only when it is present.
                    if (reply_bar != null) {
                        reply_bar.setBackgroundColor(
                            Color.parseColor("#E2EFFF")
                        )
                        smsReplyAttachmentButton.setColorFilter(Color.parseColor("#92C5FF"))
                        smsReplySendButton.setColorFilter(Color.parseColor("#92C5FF"))
                    }
                    Utils.setStatusBarColor(this, Color.parseColor("#76B5FE"))
                }
                "messenger_home_thread_theme_original" -> {
                    chatToolbar.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    chatNameTextView.setTextColor(Color.parseColor("#ff000000"))
                    chatBack.setColorFilter(Color.parseColor("#ff000000"))
                    chatMenu.setColorFilter(Color.parseColor("#ff000000"))
                    chatViewThemeSet.setBackgroundResource(R.drawable.ic_og_blue_button)
                    chatRecyclerView.backgroundTintList =
                        ColorStateList.valueOf(Color.parseColor("#F9F9F9"))
                    if (reply_bar != null) {
                        reply_bar.setBackgroundColor(Color.parseColor("#FFFFFF"))
                        smsReplyAttachmentButton.setColorFilter(Color.parseColor("#115AC1"))
                        smsReplySendButton.setColorFilter(Color.parseColor("#115AC1"))
                    }
                    Utils.setStatusBarColor(this, Color.parseColor("#FFFFFF"))

                }
                "messenger_home_thread_theme_alpha" -> {
                    chatToolbar.setBackgroundColor(Color.parseColor("#FE897D"))
                    chatNameTextView.setTextColor(Color.parseColor("#FFFFFF"))
                    chatBack.setColorFilter(Color.parseColor("#FFFFFF"))
                    chatMenu.setColorFilter(Color.parseColor("#FFFFFF"))
                    chatViewThemeSet.setBackgroundResource(R.drawable.ic_button_pink)
                    chatRecyclerView.backgroundTintList =
                        ColorStateList.valueOf(Color.parseColor("#F9F9F9"))
                    if (reply_bar != null) {
                        reply_bar.setBackgroundColor(
                            Color.parseColor("#FFE7E4")
                        )
                        smsReplyAttachmentButton.setColorFilter(Color.parseColor("#FE897D"))
                        smsReplySendButton.setColorFilter(Color.parseColor("#FE897D"))
                    }
                    Utils.setStatusBarColor(this, Color.parseColor("#FE897D"))
                }
                "messenger_home_thread_theme_delta" -> {
                    chatToolbar.setBackgroundColor(Color.parseColor("#54FF4E"))
                    chatNameTextView.setTextColor(Color.parseColor("#ff000000"))
                    chatBack.setColorFilter(Color.parseColor("#ff000000"))
                    chatMenu.setColorFilter(Color.parseColor("#ff000000"))
                    chatViewThemeSet.setBackgroundResource(R.drawable.ic_button_green)
                    chatRecyclerView.backgroundTintList =
                        ColorStateList.valueOf(Color.parseColor("#000000"))
                    if (reply_bar != null) {
                        reply_bar.setBackgroundColor(
                            Color.parseColor("#1A1A1A")
                        )
                        smsReplyAttachmentButton.setColorFilter(Color.parseColor("#54FF4E"))
                        smsReplySendButton.setColorFilter(Color.parseColor("#54FF4E"))
                    }
                    Utils.setStatusBarColor(this, Color.parseColor("#54FF4E"))
                }
                "messenger_home_thread_theme_gamma" -> {
                    chatToolbar.setBackgroundColor(Color.parseColor("#484848"))
                    chatNameTextView.setTextColor(Color.parseColor("#FFFFFF"))
                    chatBack.setColorFilter(Color.parseColor("#FFFFFF"))
                    chatMenu.setColorFilter(Color.parseColor("#FFFFFF"))
                    chatViewThemeSet.setBackgroundResource(R.drawable.ic_black_and_white)
                    chatRecyclerView.backgroundTintList =
                        ColorStateList.valueOf(Color.parseColor("#6E6E6E"))
                    if (reply_bar != null) {
                        reply_bar.setBackgroundColor(
                            Color.parseColor("#d3d3d3")
                        )
                        smsReplyAttachmentButton.setColorFilter(Color.parseColor("#484848"))
                        smsReplySendButton.setColorFilter(Color.parseColor("#484848"))
                    }
                    Utils.setStatusBarColor(this, Color.parseColor("#484848"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(
                SMSChatActivity::class.java.name,
                e.stackTraceToString()
            )
        }
    }

    private fun emulateMessagesForMessengerHomeThemeChosenPush() {
        // Only the default SMS app may write to the SMS provider, so the welcome message is
        // inserted only when one of these two packages holds that role; otherwise nothing is
        // written.
        if (Telephony.Sms.getDefaultSmsPackage(this) == "com.myhomescreen.sms" || Telephony.Sms.getDefaultSmsPackage(
                this
            ) == "com.myhomescreen.messenger.home.emoji.lite"
        ) {
            val values = ContentValues().apply {
                put(
                    Telephony.TextBasedSmsColumns.ADDRESS,
                    "88880000"
                )
                put(
                    Telephony.TextBasedSmsColumns.BODY,
                    "Congrats! You set a chat theme. To change your theme tap the three dots on the top right."
                )
                put(
                    Telephony.TextBasedSmsColumns.TYPE,
                    Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX
                )
            }
            // The row is stored as an inbox message from a fixed address, so it is listed as
            // received rather than sent.
            contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
            Timber.d("Insert received msg [%s] into content provider.", "This is my test okay?")
        }
    }

    private fun switchSpamLayout() {
        // Only the toolbar and block card are recolored; the status bar keeps whatever the theme
        // set.
        chatToolbar.setBackgroundColor(Color.parseColor("#FFCBCB"))
        contact_block_cv.setCardBackgroundColor(Color.parseColor("#f05654"))
    }

    private fun initializeBasicUI() {
        Timber.d("initializeBasicUI")

        chatBack.setOnClickListener {
            // Set before finishing so the ad loader can tell a back press from other ways of
            // leaving the chat.
            InboxChatAdMobLoader.setPressedBackInChat(true)
            finishActivity()
        }

        // Captured by the click listener, so the toggle state lives only as long as this listener
        // and starts in the hidden state each time this runs.
        var showOptionsLayoutFlag = true
        chat_options_show_button.setOnClickListener {
            if (showOptionsLayoutFlag) {
                chat_options_with_next_layout.visibility = View.VISIBLE
                // INVISIBLE keeps the toolbar's space, so the options layout replaces it without
                // shifting the content below.
                chatToolbar.visibility = View.INVISIBLE
                showOptionsLayoutFlag = false
            } else {
                chat_options_with_next_layout.visibility = View.GONE
                chatToolbar.visibility = View.VISIBLE
                showOptionsLayoutFlag = true
            }
        }

        chat_ad_free_button.setOnClickListener { }

        chat_palette_button.setOnClickListener {
            // Keeps the theme in effect before the preview; the preview itself always starts on
            // the "bet" theme.
            tempThemeValue = getThemeValue()
            setThemeValue("messenger_home_thread_theme_bet")
            chatViewThemeSet.visibility = View.VISIBLE
            // The menu and the confirm button swap visibility; onChatViewThemeSetClicked swaps
            // them back.
            chatMenu.visibility = View.GONE
            // Matches the status bar to the "bet" toolbar color being previewed.
            Utils.setStatusBarColor(this, Color.parseColor("#76B5FE"))
        }

        chat_emoji_button.setOnClickListener {
            fileChooserDelegate.showInChooserSelect(FileChooserDelegate.TYPE_IMAGE)
        }

        chat_dnd_button.setOnClickListener { }

        chat_search_button.setOnClickListener { }

        fileChooserDelegate.setListener(object: FileChooserDelegate.FileChooserListener {
            override fun onFileChosen(attachment: MmsAttachment) {
                // Posting to the main looper keeps the attachment UI work on the main thread
                // whichever thread delivers the callback.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    val selectedStreamUri = Uri.fromFile(attachment.file)
                    // The compressed result is used only as a check; when compression yields null,
                    // the file is not attached.
                    if (FileUtils.getCompressedImageFile(
                            this@SMSChatActivity,
                            selectedStreamUri
                        ) != null
                    ) {
                        addAttachment(
                            attachment.fileName,
                            attachment.mediaType,
                            attachment.file,
                            ChatAttachmentsOrigin.UNKNOWN.location,
                        )
                    }
                }
            }
            override fun onError(message: String?) {
                // A null error message shows no toast.
                if (message != null) {
                    ToastCompat.makeText(
                        this@SMSChatActivity,
                        message,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
            override fun onCancel() {}
        })

        stickerKeyboard.setOnStickerSelectedListener(object : OnStickerSelectedListener {
            override fun onStickerSelected(sticker: Sticker) {
                Timber.d("Sticker: %s %s", sticker.title, sticker.url)
                attachSticker(sticker)
                stickerKeyboard.hide()
            }
        })

        // Each fragment is added under its own tag so it can be found again by tag; the containers
        // are hidden right away, so the fragments stay attached but unseen until shown.
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.galleryContainer,
                ChatGalleryFragment(),
                GALLERY_FRAGMENT
            )
            // commitAllowingStateLoss does not throw if state was already saved, but the
            // transaction can be lost if the activity is later restored.
            commitAllowingStateLoss()
            galleryContainer.visibility = View.GONE
        }

        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.customGifContainer,
                CustomGIFFragment(),
                CUSTOM_GIF_FRAGMENT
            )
            commitAllowingStateLoss()
            customGifContainer.visibility = View.GONE
        }

        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.contactAttachmentContainer,
                ContactAttachmentFragment(),
                CONTACT_ATTACHMENT_FRAGMENT
            )
            commitAllowingStateLoss()
            contactAttachmentContainer.visibility = View.GONE
        }

    }

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var SMS_CHAT_PERMS: Array<String>
        /**
         * Held in the companion object, so it is shared by every instance of this activity and
         * outlives any single one.
         */
        var currentThreadAddresses: ArrayList<String> = arrayListOf()
    }
}
