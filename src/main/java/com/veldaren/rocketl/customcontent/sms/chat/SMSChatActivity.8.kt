package com.veldaren.rocketl.customcontent.sms.chat

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Environment
import android.provider.Telephony
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.customcontent.ScreenState
import com.veldaren.rocketl.customcontent.productivity.email.ui.views.ContactsAutoCompleteTextView
import com.veldaren.rocketl.customcontent.productivity.email.vo.Recipient
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.ContactPresenterImpl
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.model.SmsMessage
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherDialogFragment
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.Utils
import me.drakeet.support.toast.ToastCompat
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber
import java.io.File

class SMSChatActivity : AppCompatActivity(), ContactView,
    SMSReplyFragment.OnSMSReplyFragmentActionListener, SMSRecipientFragment.OnSMSRecipientListener,
    ChatGalleryFragment.ChatGalleryFragmentListener, SMSFavoritesFragment.OnSMSFavoritesFragmentListener,
    SMSSettingsFragment.OnSettingsFragmentListener, SMSPollingService.Callback, ChatAdapter.ChatAdapterListener,
    AdmobRewardedManager.RewardAdListener, EmojiAdapter.OnEmojiAdapterListener,
    CustomGIFFragment.CustomGIFFragmentListener, ContactAttachmentFragment.ContactAttachmentFragmentListener {

    var adapter: ChatAdapter? = null
        private set
    private var autoCompleteTextView: AutoCompleteTextView? = null
    private var chatRecipients: ArrayList<ChatRecipient>? = null

    private lateinit var contactPresenter: ContactPresenterImpl
    private var isGroupChat = false

    private var message: Message? = null

    private var selectedContactOption: Int? = null

    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null

    private var softShowFlag = false

    private val CONTACT_ATTACHMENT_FRAGMENT = "ContactAttachFragment"
    private val REPLY_FRAGMENT = "replyFragment"

    private lateinit var admobRewardedManager: AdmobRewardedManager

    private val STO_PERMISSION_CODE = 1000
    private val IMAGE_PICK_CODE = 1001
    private var tempThemeValue: String? = null

    private fun isDefaultMessagingApp(): Boolean {
        val defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this)

        // getDefaultSmsPackage can return null, and that compares as not default.
        return defaultSmsApp == packageName
    }

    private fun hasSmsPermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, *SMS_CHAT_PERMS)
    }

    private fun requestPermissions() {
        EasyPermissions.requestPermissions(this,
                "Please grant access to read SMS messages and contacts in order to continue",
                202, *SMS_CHAT_PERMS)
    }

    override fun onPause() {
        contactPresenter.view = null
        // Clearing the addresses on pause means currentThreadAddresses is only filled while a chat
        // is in the foreground.
        resetCurrentThreadAddresses()

        super.onPause()
    }

    override fun onRecipientsChanged(recipients: List<Recipient>?) {
        Timber.d("onRecipientsChanged")
        var hasRecipients = false
        // A null list and an empty list are both treated as having no recipients.
        if (recipients != null) {
            if (recipients.isNotEmpty()) {
                hasRecipients = true
            }
        }
        // The empty state and favourites only change while the reply fragment is attached.
        if (supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT) != null) {
            findViewById<TextView>(R.id.chatNoRecipientEmptyState).visibility = if (hasRecipients) View.GONE else View.VISIBLE
            findViewById<FrameLayout>(R.id.favoriteContactsContainer).visibility = if (hasRecipients) View.GONE else View.VISIBLE
        }
    }

    override fun callKeyboardAndFocus(autoCompleteTextView: ContactsAutoCompleteTextView?) {
        if (autoCompleteTextView != null) {
            this.autoCompleteTextView = autoCompleteTextView
        }

        if (!softShowFlag) { //show keyboard
            // This uses the parameter, not the field, so a null argument keeps the stored view but
            // focuses nothing.
            autoCompleteTextView?.requestFocus()
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput flips the keyboard state, so it is only called while softShowFlag is
            // false.
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onSmsReceived() {
        Timber.d("Message Received")
        chatViewModel.onNewMessageReceived()
    }

    override fun onSmsRejected() {
        Timber.d("Message Rejected")
        ToastCompat.makeText(this, "Your Message couldn't be delivered", Toast.LENGTH_SHORT).show()
        chatViewModel.onNewMessageRejectedByFramework()
    }

    override fun onCloseSettingsClicked() {
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE
        showChatOptions(true)
    }

    override fun onCopyMsgClicked() {
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE
        // Only SmsMessage bodies can be copied. Any other message type shows a toast and leaves
        // the settings panel open.
        if (message is SmsMessage) {
            //copy to clipboard
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("copied text message", message?.body)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Text copied to clipboard", Toast.LENGTH_SHORT).show()
            findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE
            showChatOptions(true)
        } else
            ToastCompat
                    .makeText(this,
                            "Cannot copy item to clipboard",
                            Toast.LENGTH_SHORT)
                    .show()
    }

    override fun onDeleteMsgClicked() {
        showChatOptions(true)
        // The message is removed from the adapter before the view model refreshes.
        message?.let { adapter?.deleteMsg(it) }
        chatViewModel.refresh()
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE
    }

    override fun onLongPressedMsg(message: Message) {
        showChatOptions(false)
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.VISIBLE
        this.message = message
        Timber.d("Selected message with address: %s", message.address)
    }

    override fun onThemeChoseClick(value: String) {
        try {
            findViewById<Button>(R.id.chatViewThemeSet).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.chatMenu).visibility = View.INVISIBLE
            setChatTheme(value)
            // The theme is stored only after setChatTheme succeeds. On an exception the crash is
            // tracked and the previous value is kept.
            tempThemeValue = value
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                    e.stackTraceToString())
        }
    }

    override fun onRewardVideoFinished() {
        // The listener is removed first so that later ad callbacks do not start a second block
        // action.
        admobRewardedManager.removeRewardedListener(this)
        // Blocking only runs on API N and above, the same level that gates the chat options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return

        chatViewModel.currentThread?.let { handleBlockClick(it) }
    }

    override fun onRewardVideoLoaded() {}

    private fun showChatOptions(show: Boolean) {
        if (show) {
            if (isGroupChat) findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility = View.GONE
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Chat options stay hidden for this thread address, for group chats, and below
                    // API N.
                    if (Companion.lastOpenedThread?.address == "88880000") {
                        findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility = View.GONE
                    } else {
                        findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility = View.VISIBLE
                    }
                } else {

                    findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility = View.GONE
                }

            }
        } else findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility = View.GONE
    }

    private fun setCurrentThreadAddresses() {
        val addressesList = ArrayList<String>()
        if (chatViewModel.currentThread != null) {
            // A thread-level address wins. Without one, the addresses come from the recipients,
            // which must then be non-null or this throws. Recipients without an address are
            // skipped.
            if (chatViewModel.currentThread!!.address == null) {
                if (chatViewModel.currentThread!!.chatRecipients!!.isNotEmpty()) {
                    for (chatRecipient in chatViewModel.currentThread!!.chatRecipients!!)
                        when (chatRecipient) {
                            is ChatRecipient.SmsRecipient -> {
                                chatRecipient.address?.let { addressesList.add(it) }
                            }
                            is ChatRecipient.RecipientContact -> {
                                chatRecipient.contact.contactAddress?.let { addressesList.add(it) }
                            }
                        }
                }
            } else {
                chatViewModel.currentThread!!.address!!.let { addressesList.add(it) }
            }
        }

        // Always replaced with a fresh list, which stays empty when there is no current thread.
        currentThreadAddresses = addressesList
    }

    private fun resetCurrentThreadAddresses() {
        currentThreadAddresses = ArrayList()
    }

    private fun showDefault() {
        try {
            val settingsItemPresenter = SettingsItemPresenter.getInstance(this)
            val dialog = DefaultLauncherDialogFragment()
            dialog.setDefaultChoiceListener(object : DefaultLauncherDialogFragment
            .OnDefaultChoiceListener {
                override fun onDefaultSelected() {
                    showSystemDefault()
                }

                override fun onDismiss() {
                    // Dismissing the dialog records that the prompt was shown, whether or not a
                    // default was chosen.
                    settingsItemPresenter.setDefaultLauncherPromptShown(true)
                }
            })
            val ft = supportFragmentManager.beginTransaction()
            ft.add(dialog, "DefaultDialog")
            // commitAllowingStateLoss lets the dialog be added even after the activity state is
            // saved, where commit would throw.
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                    e.stackTraceToString())
        }
    }

    private fun isContactThread(thread: SMSThread?): Boolean {
        if (thread != null) {
            if (thread.chatRecipients != null) {
                for (smsRecipientEntity in thread.chatRecipients!!) {
                    // True as soon as any recipient is a contact. A null thread or a null
                    // recipient list gives false.
                    if (smsRecipientEntity is ChatRecipient.RecipientContact) return true
                }
            }
        }
        return false
    }

    override fun gitBackPress() {
        // Back from the attachment pane is routed through the attachment button's own click
        // handler.
        findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
    }


    fun showSystemDefault() {
        DefaultLauncher.showDefaultSteps(applicationContext)
        DefaultLauncher.makePrefered(this, "notification");
    }

    override fun onGalleryBackPress() {
        findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
    }

    override fun pickImageFromGallery() {
        // Below API M storage access is granted at install, so the picker opens straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //permission was not enabled
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

                // STO_PERMISSION_CODE identifies this request when the permission result comes
                // back.
                requestPermissions(permissions, STO_PERMISSION_CODE)
            } else {
                //permission already granted
                pickImage()
            }
        } else {
            //system OS is < Marshmallow
            pickImage()
        }
    }

    private fun pickImage() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            startActivityForResult(intent, IMAGE_PICK_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getCapturedImagePath(): String? {
        try {
            // The name is the current time in milliseconds, so two calls in the same millisecond
            // give the same path.
            val fileName = "${System.currentTimeMillis()}.jpg"
            val externalFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName)

            return externalFile.absolutePath
        } catch (e: Exception) {
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                    e.stackTraceToString())
        }

        // Null is returned only when building the path throws.
        return null
    }

    override fun notifyGifClicked(gif: CustomGIF) { attachGif(gif) }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val outRect = Rect()
        findViewById<CardView>(R.id.attachmentCategoryContainer).getGlobalVisibleRect(outRect)

        // While the attachment card is visible, a touch outside its on-screen bounds closes it
        // through the attachment button and is consumed. rawX and rawY are screen coordinates,
        // which is what getGlobalVisibleRect fills in.
        if (findViewById<CardView>(R.id.attachmentCategoryContainer).visibility == View.VISIBLE)
            if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
                return true
            }

        return super.dispatchTouchEvent(ev)
    }

    private fun getContactCardFile(): File? {
        try {
            val fileName = "${System.currentTimeMillis()}.vcf"
            return File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName)
        } catch (e: Exception) {
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                    e.stackTraceToString())
        }

        return null
    }

    override fun onContactMenuItemClick(position: Int) {
        selectedContactOption = position

        chooseContact()
    }

    override fun hideContactsMenuIfOpen() {
        val fragment = supportFragmentManager
                .findFragmentByTag(CONTACT_ATTACHMENT_FRAGMENT) as ContactAttachmentFragment

        if (fragment.getParentLayout()?.isShown == true)
            findViewById<ImageView>(R.id.smsReplyAttachmentButton)
                    .callOnClick()
    }

    private fun navigateAddContactToGroup() {
    }

    private fun onStateError(state: ScreenState.Error) {
    }

    /**
     * An inner class, so it needs this activity instance to reach chatViewModel.
     */
    inner class MmsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("MMS Received")
            chatViewModel.onNewMessageReceived()
        }
    }

    private inner class SentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("onReceive")

            // resultCode is the value the platform set for the sent broadcast, so it has to be
            // read here inside onReceive.
            val resultCode = resultCode
            val thread = chatViewModel.currentThread
            // Only the oldest pending message is credited with this result, so each sent broadcast
            // is assumed to match the head of sendingMessages.
            val sentMessage = chatViewModel.sendingMessages.firstOrNull()
            val params = mutableMapOf<String, String>()
            params["result_code"] = resultCode.toString()

            when {
                resultCode != Activity.RESULT_OK -> {
                    //Message was not sent
                    Timber.e("Sending Message failed with result code %d", resultCode)
                    Utils.trackEvent("mh_msg_status", "failed", params, false)
                    // With no open thread, a failure drops every pending message. sentMessage was
                    // captured before this, so it still reaches the chat callback below.
                    if (thread == null) chatViewModel.sendingMessages = arrayListOf()
                }
                else -> {
                    // Message was sent with result
                    Timber.d("Message was sent successfully result code is: %s", resultCode)
                    Utils.trackEvent("mh_msg_status", "success", params, false)
                    // A null thread means the message came from the composer. It is reported there
                    // and the method returns, so it is never also reported as a chat message.
                    if (thread == null) {
                        sentMessage?.let { chatViewModel.onNewMessageSentFromComposer(it) }
                        return
                    }
                }
            }

            // Reached on success in an open thread and on every failure, so the chat callback must
            // cope with messages that were never delivered.
            sentMessage?.let { chatViewModel.onNewMessageSentFromChat(it) }
        }
    }

    companion object {
        val SMS_CHAT_PERMS = arrayOf(
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE
        )

        /**
         * Kept in the companion, so it is shared across instances and outlives any one activity.
         */
        private var lastOpenedThread: SMSThread? = null

        /**
         * Lives in the companion, so it is shared by every instance of this activity and can be
         * read from outside. Only this class can replace it.
         */
        var currentThreadAddresses = ArrayList<String>()
            private set
    }
}
