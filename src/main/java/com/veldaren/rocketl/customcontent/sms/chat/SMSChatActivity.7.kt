package com.veldaren.rocketl.customcontent.sms.chat

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.firebase.analytics.FirebaseAnalytics
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.customcontent.productivity.email.vo.Contact
import com.veldaren.rocketl.customcontent.productivity.email.vo.Recipient
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomThemeUtility
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.ContactPresenterImpl
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.MmsAttachment
import com.veldaren.rocketl.customcontent.sms.model.SMSContact
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.FileUtility
import com.veldaren.rocketl.util.FileUtils
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.TrackingRetention
import com.veldaren.rocketl.util.Utils
import me.drakeet.support.toast.ToastCompat
import mystickers.com.stickerlibrary.picker.StickerKeyboardLayout
import timber.log.Timber
import java.io.File

/**
 * Chat screen that hosts the reply, recipient, gallery, GIF, emoji and contact fragments and
 * coordinates the panels between them. It stays open only while the app is the default messaging
 * app.
 */
class SMSChatActivity : AppCompatActivity(),
        ContactView,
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
    private var adapter: ChatAdapter? = null
    private var chatRecipients: ArrayList<ChatRecipient>? = null
    private lateinit var contactPresenter: ContactPresenterImpl
    private var replyBarHeight = 0
    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null

    private val GALLERY_FRAGMENT: String
    private val CUSTOM_GIF_FRAGMENT: String
    private val CONTACT_ATTACHMENT_FRAGMENT: String
    private val EMOJI_CONTAINER_FRAGMENT: String

    private val REPLY_FRAGMENT: String
    private val RECIPIENT_FRAGMENT: String

    private var sentReceiver: SentReceiver? = null
    private var mmsReceiver: MmsReceiver? = null

    private var shareUri: String? = null

    private val CONTACT_REQUEST_CODE: Int
    private val LOCATION_REQUEST_CODE: Int

    /**
     * Selecting the text field closes the emoji panel, but only when it is showing.
     */
    override fun onEditTextSelected() {
        val emojiContainerFragment =
                supportFragmentManager.findFragmentByTag(EMOJI_CONTAINER_FRAGMENT)

        if (emojiContainerFragment != null) {
            if (emojiContainerFragment.isVisible) {
                closeEmojiFragment()
            }
        }
    }

    /**
     * Removal is forwarded only when the gallery fragment implements OnAttachmentListener;
     * otherwise it is ignored.
     */
    override fun onAttachmentCleared(attachment: MmsAttachment) {
        val galleryFragment = supportFragmentManager.findFragmentByTag(GALLERY_FRAGMENT)

        if (galleryFragment is OnAttachmentListener) {
            Timber.d(attachment.fileName)
            galleryFragment.onAttachmentRemoved(attachment)
        }
    }

    /**
     * The custom animations must be set before hide() to apply to it. Hiding keeps the fragment
     * instance for the next open. commitAllowingStateLoss avoids an exception if this runs after
     * state is saved.
     */
    fun closeEmojiFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
                com.myhomescreen.messenger.home.emoji.lite.R.anim.fragment_enter_from_bottom,
                com.myhomescreen.messenger.home.emoji.lite.R.anim.fragment_exit_to_bottom
        )
        val emojiContainerFragment = supportFragmentManager.findFragmentByTag(EMOJI_CONTAINER_FRAGMENT)
        if (emojiContainerFragment != null) {
            if (emojiContainerFragment is ChatEmojiContainerFragment) {
                emojiContainerFragment.setEmojiIconClick(true, replyBarHeight)
                transaction.hide(emojiContainerFragment)
                transaction.commitAllowingStateLoss()
                // Throws if no reply fragment is registered under REPLY_FRAGMENT.
                val fragment = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT)
                val smsReplyFragment = fragment as SMSReplyFragment
                smsReplyFragment.closeEmojiButton()
            }
        }
    }

    /**
     * The casts here, and in the other button handlers, throw if the tagged fragment was not added
     * first. Each handler hides the other panels so only one attachment panel shows.
     */
    private fun onCustomGIFButtonClick() {
        findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard).hide()
        val customGIFFragment = supportFragmentManager.findFragmentByTag(CUSTOM_GIF_FRAGMENT)
        val chatGIFFragment = customGIFFragment as CustomGIFFragment
        chatGIFFragment.resetSearchView()
        findViewById<FrameLayout>(R.id.galleryContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.contactAttachmentContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.customGifContainer).visibility = View.VISIBLE
        animate(Techniques.SlideInUp, findViewById(R.id.customGifContainer), 300)
    }

    private fun onImageButtonClick() {
        findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard).hide()
        findViewById<FrameLayout>(R.id.customGifContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.contactAttachmentContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.galleryContainer).visibility = View.VISIBLE
        val galleryFragment = supportFragmentManager.findFragmentByTag(GALLERY_FRAGMENT)
        val chatGalleryFragment = galleryFragment as ChatGalleryFragment
        // Clears earlier selections so the gallery always opens with nothing selected.
        chatGalleryFragment.getGalleryAdapter().imageSelections.clear()
        chatGalleryFragment.getGalleryAdapter().notifyDataSetChanged()
        animate(Techniques.SlideInUp, findViewById(R.id.galleryContainer), 300)
    }

    private fun animate(techniques: Techniques, view: View, duration: Long) {
        YoYo.with(techniques)
                .duration(duration)
                .playOn(view)
    }

    private fun onContactButtonClick() {
        findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard).hide()
        findViewById<FrameLayout>(R.id.galleryContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.customGifContainer).visibility = View.GONE
        val smsReplyFragment = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT)
        val replyFragment = smsReplyFragment as SMSReplyFragment
        val contactAttachmentFragment = supportFragmentManager.findFragmentByTag(CONTACT_ATTACHMENT_FRAGMENT)
        val fragment = contactAttachmentFragment as ContactAttachmentFragment
        // The panel's bottom margin is lifted above the attachment strip. For example, 120 + 150 +
        // 20 gives 290. If either height is not yet known, a fixed 200 is used.
        if (replyFragment.attachments.size > 0) {
            val attachmentRecyclerViewHeight = replyFragment.attachmentRecyclerView?.height
            if (attachmentRecyclerViewHeight != null && replyFragment.replyBarHeight != null) {
                fragment.setBottomMargin(attachmentRecyclerViewHeight + replyFragment.replyBarHeight!! + 20)
            } else {
                fragment.setBottomMargin(200)
            }
        } else {
            // Without attachments, only the activity's stored reply bar height plus 20 is used.
            fragment.setBottomMargin(replyBarHeight + 20)
        }
        findViewById<FrameLayout>(R.id.contactAttachmentContainer).visibility = View.VISIBLE
        animate(Techniques.ZoomIn, findViewById(R.id.contactAttachmentContainer), 300)
    }

    private fun chooseContact() {
        findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
        val contactPickerIntent = Intent(
                Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI
        )
        // Thrown when no app handles the contact pick intent. It is tracked instead of crashing
        // the screen.
        try {
            startActivityForResult(contactPickerIntent, CONTACT_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name, e.stackTraceToString())
        }
    }

    private fun onLocationButtonClick() {
        findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
        getLocation()
    }

    /**
     * Returns null whenever permission had to be requested; the answer arrives later under
     * LOCATION_REQUEST_CODE. With permission granted, it can still be null when GPS has no cached
     * fix.
     */
    private fun getLocation(): Location? {
        var location: Location? = null
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
        } else {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
        return location
    }

    override fun notifyGalleryItemClicked(uri: String, addSource: String) {
        Timber.d("notifyGalleryItemClicked")
        // Camera results arrive as file paths and are compressed in a runnable posted to the main
        // looper, so the work runs after the current message. The attachment is added only if
        // compression succeeds.
        if (addSource == ChatAttachmentsOrigin.CAMERA.location) {
            Handler(Looper.getMainLooper()).post(Runnable {
                val compressedFile = FileUtils.getCompressedImageFile(this, Uri.fromFile(File(uri)))
                if (compressedFile != null) {
                    addAttachment(uri, "image/*", compressedFile, addSource)
                }
            })
        } else if (addSource == ChatAttachmentsOrigin.GALLERY.location) {
            val utility = FileUtility()
            val tempFile = utility.fileFromContentUri(this, Uri.parse(uri))
            val compressedFile =
                    FileUtils.getCompressedImageFile(this, Uri.fromFile(File(tempFile.absolutePath)))
            addAttachment(compressedFile?.absolutePath, "image/*", compressedFile, addSource)
        }
    }

    override fun notifyGalleryItemDeselected(fileName: String) {
        val replyFragment = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT)
        (replyFragment as SMSReplyFragment).removeFileFromAttachments(fileName, ChatAttachmentsOrigin.GALLERY.location)
    }

    override fun notifyFavoriteClicked(contact: FavoriteContact) {
        val recipientFragment = supportFragmentManager.findFragmentByTag(RECIPIENT_FRAGMENT)
        if (recipientFragment is SMSRecipientFragment) {
            recipientFragment.addRecipient(Contact(contact.contactId.toString(), contact.contactName, contact.contactAddress, contact.contactPhotoUri))
        }
    }

    /**
     * Returns the recipients typed into the recipient fragment if there are any. Otherwise it
     * returns the current thread's recipients. Null, with a toast, means there was neither.
     * shareUri is reset to an empty string on every call.
     */
    override fun onSendClick(): List<Recipient>? {
        shareUri = ""
        val recipientFragment = supportFragmentManager.findFragmentByTag(RECIPIENT_FRAGMENT)

        if (recipientFragment is SMSRecipientFragment) {
            val recipients = recipientFragment.recipients
            val recipientAddresses = ArrayList<String>()

            if (recipients != null && !recipients.isEmpty()) {
                for (recipient in recipients) {
                    Timber.d("Recipient is: %s", recipient.value)
                    recipientAddresses.add(recipient.value)
                }

                val smsInboxData = SMSInboxDataImpl(this)
                // A thread is looked up by address only for a new conversation. An existing thread
                // is kept even if the typed recipients differ.
                if (getChatViewModel().currentThread == null) {
                    val currentThread = smsInboxData.getThreadByAddresses(recipientAddresses)
                    getChatViewModel().currentThread = currentThread
                    setCurrentThreadAddresses()
                    hideKeyboard(this)
                }
                Utils.trackEvent("messenger_send_clicked", "chat")
                LauncherUtils.sendGoogleCampaignTrack(this, "messenger_send_clicked")
                val params = Bundle()
                params.putString("event_source", "chat")

                FirebaseAnalytics.getInstance(this).logEvent("messenger_send_clicked", params)
                trackDayOneMessageSend()
                return recipients
            }
        }
        // Reached when the recipient fragment is absent or has no recipients. If the thread has no
        // recipient list, this returns an empty list rather than null, so no toast is shown.
        val currentThread = getChatViewModel().currentThread
        if (currentThread != null) {
            val recipients = ArrayList<Recipient>()

            val threadRecipients = currentThread.chatRecipients
            if (threadRecipients != null) {
                for (recipient in threadRecipients) {
                    // Recipient kinds other than these two are skipped.
                    if (recipient is ChatRecipient.SmsRecipient) {
                        recipients.add(Recipient(recipient.address))
                    } else if (recipient is ChatRecipient.RecipientContact) {
                        val contact = recipient.contact
                        recipients.add(Recipient(contact.contactAddress))
                    }
                }
            }

            Utils.trackEvent("messenger_send_clicked", "chat")
            LauncherUtils.sendGoogleCampaignTrack(this, "messenger_send_clicked")
            val params = Bundle()
            params.putString("event_source", "chat")

            FirebaseAnalytics.getInstance(this).logEvent("messenger_send_clicked", params)
            trackDayOneMessageSend()
            return recipients
        }
        ToastCompat.makeText(this, "You must enter at least 1 recipient", Toast.LENGTH_SHORT).show()
        return null
    }

    private fun trackDayOneMessageSend() {
        val settingsItemPresenter = SettingsItemPresenter.getInstance(this)
        // A null result from isDayOneTracked counts as false. The flag is set after logging, so
        // the event is logged at most once per install.
        if (TrackingRetention.isDayOneTracked(this) == true && !settingsItemPresenter.isDayOneMessageSent) {
            FirebaseAnalytics.getInstance(this).logEvent("message_sent_day_one", null)
            settingsItemPresenter.isDayOneMessageSent = true
        }
    }

    /**
     * Falls back to a new View when nothing has focus, so windowToken is never read from null.
     */
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Every loaded entry, including null ones, gets its smart rank raised by 1.
     */
    override fun onContactsLoaded(list: List<SMSContact?>?) {
        super.onContactsLoaded(list)
        Timber.d("onContactsLoaded")
        list?.forEach {
            contactPresenter.increaseSmartRank(it, 1)
        }
    }

    override fun onSending(messages: List<Message>) {
        Timber.d("onSending")
        getChatViewModel().onSendingMessages(messages)
    }

    /**
     * The receivers are registered only while the app is the default messaging app. Otherwise the
     * screen is closed.
     */
    override fun onStart() {
        super.onStart()
        if (isDefaultMessagingApp()) {
            val sentFilter = IntentFilter()
            sentFilter.addAction("com.myhomescreen.messenger.home.emoji.lite.action.MMS_SENT")
            sentFilter.addAction("com.myhomescreen.messenger.home.emoji.lite.action.SMS_SENT")
            val receivedFilter = IntentFilter()
            receivedFilter.addAction("com.myhomescreen.messenger.home.emoji.lite.action.MMS_RECEIVED")
            registerReceiver(sentReceiver, sentFilter)
            registerReceiver(mmsReceiver, receivedFilter)
        } else {
            finishActivity()
        }
    }

    override fun onResume() {
        // Exceptions from super.onResume are printed and the rest of the resume still runs.
        try {
            super.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("onResume")
        CustomThemeUtility(this)
        setupBackground()
        adapter?.notifyDataSetChanged()
        getChatViewModel().refreshContacts()
        setCurrentThreadAddresses()
        // The default messaging app is checked again here as well as in onStart, and the screen
        // closes if it is not this app.
        if (isDefaultMessagingApp()) {
            contactPresenter.setView(this)
        } else {
            finishActivity()
        }
        if (!hasSmsPermissions()) {
            requestPermissions()
        }
        // This runs on every resume, so each preset recipient is passed to addRecipient again each
        // time.
        if (chatRecipients != null && !chatRecipients!!.isEmpty()) {
            findViewById<TextView>(R.id.new_convo_toolbar_tv).text = "Edit Recipients"
            for (chatRecipient in chatRecipients!!) {
                val recipientFragment = supportFragmentManager.findFragmentByTag(RECIPIENT_FRAGMENT)
                if (recipientFragment is SMSRecipientFragment) {
                    if (chatRecipient is ChatRecipient.RecipientContact) {
                        val contact = chatRecipient.contact
                        recipientFragment.addRecipient(Contact(contact.contactId.toString(), contact.contactName, contact.contactAddress, contact.contactPhotoUri))
                    } else if (chatRecipient is ChatRecipient.SmsRecipient) {
                        recipientFragment.addRecipient(Recipient(chatRecipient.address))
                    }
                }
            }
        } else {
            findViewById<TextView>(R.id.new_convo_toolbar_tv).text =
                    getString(com.myhomescreen.messenger.home.emoji.lite.R.string.new_conversation_chat)
        }
    }
}
