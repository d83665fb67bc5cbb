package com.veldaren.rocketl.customcontent.sms.chat

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.google.firebase.analytics.FirebaseAnalytics
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.ads.InboxChatAdMobLoader
import com.veldaren.rocketl.customcontent.sms.chat.di.ChatModule
import com.veldaren.rocketl.customcontent.sms.chat.di.DaggerChatComponent
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingDao
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomThemeUtility
import com.veldaren.rocketl.customcontent.sms.inbox.getThemeValue
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.ContactPresenterImpl
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.emojistore.EmojiViewModel
import com.veldaren.rocketl.emojistore.Injection
import com.veldaren.rocketl.emojistore.model.SelectedEmojiInfo
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.emojistore.ui.MissingCoinsIapFragment
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.iap.lifecycle.CoinChangeEvent
import com.veldaren.rocketl.iap.lifecycle.CoinChangeLifecycleObserver
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.localdb.CoinsStatus
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils

import timber.log.Timber

@SuppressLint("ApplySharedPref")
class SMSChatActivity : AppCompatActivity(), ContactView,
    SMSReplyFragment.OnSMSReplyFragmentActionListener,
    SMSRecipientFragment.OnSMSRecipientListener,
    ChatGalleryFragment.ChatGalleryFragmentListener,
    SMSFavoritesFragment.OnSMSFavoritesFragmentListener,
    SMSSettingsFragment.OnSettingsFragmentListener, SMSPollingService.Callback,
    ChatAdapter.ChatAdapterListener,
    AdmobRewardedManager.RewardAdListener,
    EmojiAdapter.OnEmojiAdapterListener,
    CustomGIFFragment.CustomGIFFragmentListener,
    ContactAttachmentFragment.ContactAttachmentFragmentListener {
    companion object {
        /**
         * Kept in the companion so they outlive this activity instance and can be picked up by a
         * later share launch.
         */
        private var lastOpenedThread: SMSThread? = null
        private var lastChatRecipients: ArrayList<ChatRecipient>? = null
        var currentThreadAddresses: ArrayList<String> = ArrayList()
            private set
        val SMS_CHAT_PERMS = arrayOf(
            READ_SMS, SEND_SMS, RECEIVE_SMS,
            READ_CONTACTS, READ_PHONE_STATE
        )
    }

    lateinit var chatViewModel: SMSChatViewModel
    private var message: Message? = null
    private var chatRecipients: ArrayList<ChatRecipient>? = null
    private var isGroupChat = false
    private var replyBarHeight = 0
    private lateinit var emojiViewModel: EmojiViewModel
    private var prefs: SharedPreferences? = null
    private var softShowFlag: Boolean = false
    private val GALLERY_FRAGMENT = "gallery_fragment"
    private val CUSTOM_GIF_FRAGMENT = "custom_gif_fragment"
    private val CONTACT_ATTACHMENT_FRAGMENT = "contact_attachment_fragment"
    private val EMOJI_CONTAINER_FRAGMENT = "emoji_container_fragment"
    private val REPLY_FRAGMENT = "reply_fragment"
    private val FAVORITE_FRAGMENT = "favorites_fragment"
    private val RECIPIENT_FRAGMENT = "recipient_fragment"
    private val SETTING_FRAGMENT = "settings_fragment"
    private var blocked: Boolean = false
    private var contactPresenter: ContactPresenterImpl? = null
    private var sentReceiver = SentReceiver()
    private var mmsReceiver = MmsReceiver()
    private val builder = TextDrawable.builder()
        .beginConfig().withBorder(0).endConfig()
        .round()
    private var settingsItemPresenter: SettingsItemPresenter = SettingsItemPresenter.getInstance(LauncherApp.application)
    private var coins: CoinsStatus? = null
    private var iapCoinSkus: List<AugmentedSkuDetails>? = null
    private var contactBlockingDao: ContactBlockingDao? = null
    private var searchedMessageId: String? = null
    private lateinit var inflater: LayoutInflater
    private lateinit var toastLayout: View
    private lateinit var toastText: TextView
    private lateinit var billingViewModel: BillingViewModel

    private var selectedEmoji: SelectedEmojiInfo? = null
    private var selectedContactOption: Int? = null
    private var admobRewardedManager: AdmobRewardedManager = AdmobRewardedManager.get()
    private var autoCompleteTextView: AutoCompleteTextView? = null

    var adapter: ChatAdapter? = null
        private set

    internal var smsPollingService : SMSPollingService? = null

    private val CONTACT_REQUEST_CODE: Int = 8
    private val CAMERA_REQUEST = 1888
    private val STO_PERMISSION_CODE = 1001
    private val IMAGE_PICK_CODE : Int = 1000
    private val LOCATION_REQUEST_CODE = 2
    private var capturedImagePath : String? = null
    private var capturedImageUri:Uri? = null
    private var fileChooserDelegate: FileChooserDelegate? = null

    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null
    private var shareUri = ""
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // Only inserts at position 0 jump to the latest message; inserts at other positions
            // leave the scroll position alone.
            if (positionStart == 0) {
                scrollToLatest()
            }
        }
    }

    // Keeps the newest message in view when the layout is resized (e.g. by the keyboard)
    private val layoutChangeListener = View.OnLayoutChangeListener { view, _, top, _, _, _, oldTop, _, _ ->
        if (!view.isAttachedToWindow) return@OnLayoutChangeListener

        // Only a change in the top edge matters here; a resize that leaves top where it was does
        // nothing.
        if (top - oldTop == 0)
            return@OnLayoutChangeListener

        val chatList = findViewById<RecyclerView>(R.id.thread_chat_list)
        // Follows new content only when the list is empty or its last item is fully visible, e.g.
        // with 20 items and position 19 fully shown; a user scrolled further up keeps their place.
        val moveToBottom = (adapter?.itemCount ?: 0) == 0 || (chatList.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() == (adapter?.itemCount ?: 0) - 1

        // Delayed by 100 ms so the scroll is posted to run after this layout callback rather than
        // inside it.
        if (moveToBottom) chatList.postDelayed( { scrollToLatest() }, 100L)
    }

    private var tempThemeValue = ""


    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // Without an intent there is no thread or extras to read, so the activity closes before
        // any setup.
        val i : Intent = intent ?: run {
            finish()
            return
        }

        smsTrackingEventsHelper = SmsTrackingEventsHelper()

        // The interstitial shows only when the test setting is 2 and the chat was opened from the
        // unique-content placement.
        if( SettingsItemPresenter.getInstance(this).inboxAdMobInterstitialTest ==2 && i.hasExtra("opening_source") && i.getStringExtra("opening_source") == Placement.UNIQUE_CONTENT.location) {
            InboxChatAdMobLoader.showAd()
        }

        fileChooserDelegate = FileChooserDelegate(this)

        contactPresenter = ContactPresenterImpl(this)

        // Injection runs before the layout and view models are set up so the injected members are
        // ready when they are used.
        DaggerChatComponent.builder()
            .appComponent((application as LauncherApp).appComponent)
            .chatModule(ChatModule())
            .build()
            .inject(this)

        setContentView(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_sms_thread)
        ChatAdapter.setTimeShowFlag(true)

        if (i.hasExtra("searched_message")) {
            searchedMessageId = i.getStringExtra("searched_message")
        }

        var thread : SMSThread? = i.getParcelableExtra("thread")

        if (thread == null) {
            shareUri = i.extras?.getString("shareUri").orEmpty()
            // A share whose URI contains "board" arrives without a thread extra, so the thread and
            // recipients of the last chat opened in this process are reused; if none was opened,
            // thread stays null.
            if (shareUri.isNotBlank() && shareUri.contains("board")) {
                thread = lastOpenedThread
                chatRecipients = lastChatRecipients
            }
        } else {
            // Recorded for the share path above; the thread's address is also dropped from the
            // unread map.
            lastOpenedThread = thread
            LauncherUtils.unreadContactThreadMap.remove(lastOpenedThread?.address)
            prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // The !! holds because lastOpenedThread was set to a non-null thread just above. The
            // spam layout is only switched on API 23 and up.
            if(prefs?.getStringSet("sms_inbox_spamed", emptySet())?.contains(lastOpenedThread!!.id) == true) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    switchSpamLayout()
                }
            } else {
                Timber.i("it is not potential spam option")
            }
            chatRecipients = i.getParcelableArrayListExtra("recipients")
            lastChatRecipients = chatRecipients
        }

        val notification = i.getBooleanExtra("notification", false)
        val trackEventParams = mutableMapOf<String, String>().apply {
            put("isContact", isContactThread(thread).toString())
        }
        if (notification) {
            if (!DefaultLauncher.isDefaultLauncher(application)) {
                showDefault()
            }
            Utils.trackEvent("sms_message_tapped", "notification", trackEventParams)
        } else {

            // Clears the notification for this thread, using the thread id parsed as an Int as the
            // notification id; this relies on the id being numeric and within Int range.
            thread?.id?.let {
                val notificationManager = NotificationManagerCompat.from(this)
                notificationManager.cancel(it.toInt())
            }

            Utils.trackEvent("sms_message_tapped", "inbox", trackEventParams)
        }

        FirebaseAnalytics.getInstance(this).logEvent("sms_message_tapped", null)



        CustomThemeUtility(this)

        setupBackground()

        chatViewModel = ViewModelProvider(
            this, SMSChatViewModelFactory(application)
        ).get(SMSChatViewModel::class.java)
        chatViewModel.setSearchedMessageId(searchedMessageId)

        initializeBasicUI()

        // Observed before the thread is set on the view model, so the state produced for that
        // thread reaches updateUI.
        chatViewModel.chatState.observe(this, Observer {
            updateUI(it)
        })

        bindToService()

        chatViewModel.setCurrentThread(thread)

        setCurrentThreadAddresses()

        billingViewModel = ViewModelProvider(this).get(BillingViewModel::class.java)

        billingViewModel.coinsStatusLiveData.observe(this, {
            coins = it
        })

        billingViewModel.inappSkuDetailsListLiveData.observe(this, {
            iapCoinSkus = it
        })

        emojiViewModel = ViewModelProvider(this, Injection.provideViewModelFactory(this)).get(
            EmojiViewModel::class.java
        )

        inflater = layoutInflater

        val layout: ViewGroup? = findViewById(com.myhomescreen.messenger.home.emoji.lite.R.id.custom_toast_container)
        toastLayout = inflater.inflate(com.myhomescreen.messenger.home.emoji.lite.R.layout.custom_toast, layout)
        toastText = toastLayout.findViewById(com.myhomescreen.messenger.home.emoji.lite.R.id.toast_text)

        // On a coin increase while the missing-coins dialog is open, the dialog closes and the
        // selected emoji is bought with the new balance, then shared from the purchase callback.
        CoinChangeLifecycleObserver(billingViewModel).observe(this,
            { coinChangeEvent ->
                when(val contentChangedEvent = coinChangeEvent.getContentIfNotHandled()) {
                    is CoinChangeEvent.Increase -> {
                        (supportFragmentManager.findFragmentByTag("missing_coins_dialog") as? MissingCoinsIapFragment)?.run {
                            this.dismiss()
                            this@SMSChatActivity.selectedEmoji?.let { (emoji, packageName, _, _) ->
                                this@SMSChatActivity.billingViewModel.purchaseEmoji(emoji, contentChangedEvent.new) {
                                    this@SMSChatActivity.shareToMessenger(this@SMSChatActivity, packageName, emoji)
                                }
                            }
                        }
                    }
                }
            })


        KeyboardStateObserver.getKeyboardStateObserver(this).let { keyboardStateObserver ->
            keyboardStateObserver.setKeyboardVisibilityListener(object : KeyboardStateObserver.OnKeyboardVisibilityListener {
                override fun onKeyboardShow() {
                    softShowFlag = true
                }

                // The field's input type is reset to plain text each time the keyboard hides.
                override fun onKeyboardHide() {
                    softShowFlag = false
                    autoCompleteTextView?.let {
                        it.inputType = InputType.TYPE_CLASS_TEXT
                    }
                }

            })
        }

        // Elvis binds tighter than ==, so a null address compares as an empty string and never
        // matches; the theme button, chat menu and chat theme are set up only for this one
        // address.
        if(lastOpenedThread?.address ?: ""  == "88880000"){
            val btnSet : Button = findViewById(R.id.chatViewThemeSet)

            btnSet.setOnClickListener {
                try {
                    var popup = PopupMenu(this, btnSet)
                    // Group 1, item 2, order 0; the click listener returns true so every item
                    // click counts as handled.
                    popup.menu.addSubMenu(
                        1, 2, 0, R.string.default_theme)
                        ?.setIcon(com.myhomescreen.messenger.home.emoji.lite.R.drawable.ic_color_lense)
                    popup.setOnMenuItemClickListener { _: MenuItem ->
                        true
                    }
                    popup.show()
                } catch (ex: Exception) {
                }
            }

            findViewById<ImageButton>(R.id.chatMenu).visibility = View.VISIBLE
            setChatTheme(getThemeValue())
        }
    }

    /**
     * Any MMS broadcast this receiver gets is passed to the view model as a new message.
     */
    inner class MmsReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("MMS Received")
            chatViewModel.onNewMessageReceived()
        }
    }

}
