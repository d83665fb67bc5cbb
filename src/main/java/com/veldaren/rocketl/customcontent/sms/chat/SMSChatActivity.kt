/*
 * Shows one SMS/MMS conversation, or a composer for a new one, driven by SMSChatViewModel's
 * chatState and its paged chatItemsLiveData. A reply fragment builds outgoing messages, and every
 * attachment source (camera, system or in-app gallery, GIFs, stickers, coin-bought emojis, contact
 * cards) reaches it through addAttachment. New messages arrive through the bound SMSPollingService
 * callback and the MMS receiver, and send results through SentReceiver; both receivers are
 * registered only while this app is the default SMS app. Fragments are added once under fixed tags
 * and later found and cast by those tags, so onCreate must run initializeBasicUI before showChat
 * or showComposer. Companion fields keep the last opened thread and publish the open thread's
 * addresses; they are set on resume and cleared on pause or exit.
 */
package com.veldaren.rocketl.customcontent.sms.chat

import android.Manifest
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.myhomescreen.messenger.home.emoji.lite.R as AppR
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.base.BaseBoundService
import com.veldaren.rocketl.customcontent.ScreenState
import com.veldaren.rocketl.customcontent.productivity.email.ui.views.ContactsAutoCompleteTextView
import com.veldaren.rocketl.customcontent.productivity.email.vo.Contact
import com.veldaren.rocketl.customcontent.productivity.email.vo.Recipient
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.Transaction
import com.veldaren.rocketl.customcontent.sms.ads.InboxChatAdMobLoader
import com.veldaren.rocketl.customcontent.sms.chat.di.ChatModule
import com.veldaren.rocketl.customcontent.sms.chat.di.DaggerChatComponent
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingDao
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomThemeUtility
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeActivity
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeOrigin
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import com.veldaren.rocketl.customcontent.sms.inbox.themeValue
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.ContactPresenterImpl
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.MmsAttachment
import com.veldaren.rocketl.customcontent.sms.model.SMSContact
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.model.SmsMessage
import com.veldaren.rocketl.customcontent.sms.prediction.PredictionsView
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherDialogFragment
import com.veldaren.rocketl.emojistore.EmojiViewModel
import com.veldaren.rocketl.emojistore.Injection
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.model.EmojiPurchaseResult
import com.veldaren.rocketl.emojistore.model.SelectedEmojiInfo
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.emojistore.ui.MissingCoinsIapFragment
import com.veldaren.rocketl.emojistore.ui.SeasonalPushFragment
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.iap.IAPOrigin
import com.veldaren.rocketl.iap.lifecycle.CoinChangeEvent
import com.veldaren.rocketl.iap.lifecycle.CoinChangeLifecycleObserver
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.localdb.CoinsStatus
import com.veldaren.rocketl.iap.walkthrough.IapPremiumFragment
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.FileUtility
import com.veldaren.rocketl.util.FileUtils
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.TrackingRetention
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.util.isMessengerLiteLauncher
import com.veldaren.rocketl.util.trackEvent
import com.veldaren.rocketl.views.WrapContentLinearLayoutManager
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.parameter.TelephoneType
import ezvcard.property.Address
import ezvcard.property.FormattedName
import ezvcard.property.Telephone
import ezvcard.util.TelUri
import java.io.File
import java.net.URLConnection
import java.util.Locale
import me.drakeet.support.toast.ToastCompat
import mystickers.com.stickerlibrary.model.Sticker
import mystickers.com.stickerlibrary.picker.OnStickerSelectedListener
import mystickers.com.stickerlibrary.picker.StickerKeyboardLayout
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber
import com.veldaren.rocketl.customcontent.sms.customizetheme.FileUtils as ThemeFileUtils

/**
 * Implements twelve listener interfaces so the child fragments, adapters, billing, ads and the
 * polling service can all call back into this one activity.
 */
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
         * Static, so they outlive this instance: a later launch with no thread extra but a
         * shareUri containing "board" reopens this thread with these recipients.
         */
        private var lastOpenedThread: SMSThread? = null
        private var lastChatRecipients: ArrayList<ChatRecipient>? = null
        /**
         * Addresses of the thread on screen, readable from outside but written only here.
         * setCurrentThreadAddresses fills it in onCreate, onResume and after a composer send;
         * onPause and finishActivity replace it with an empty list.
         */
        var currentThreadAddresses: ArrayList<String> = ArrayList()
            private set
        /**
         * hasSmsPermissions checks this whole set on every resume, and requestPermissions asks for
         * it as one EasyPermissions batch.
         */
        val SMS_CHAT_PERMS = arrayOf(
            READ_SMS, SEND_SMS, RECEIVE_SMS,
            READ_CONTACTS, READ_PHONE_STATE
        )
    }

    lateinit var chatViewModel: SMSChatViewModel
    /**
     * The message last long-pressed in the list; the copy and delete actions of the settings panel
     * act on it.
     */
    private var message: Message? = null
    /**
     * Recipients passed in the intent; onResume re-adds them to the composer's recipient fragment
     * and retitles the composer.
     */
    private var chatRecipients: ArrayList<ChatRecipient>? = null
    /**
     * Set to true by showChat when the thread has more than one recipient and never set back. It
     * therefore shapes the header, avatar and options row for the rest of this instance.
     */
    private var isGroupChat = false
    /**
     * The reply bar height stored when an existing emoji panel is shown; closeEmojiFragment and
     * onContactButtonClick reuse it.
     */
    private var replyBarHeight = 0
    private lateinit var emojiViewModel: EmojiViewModel
    private var prefs: SharedPreferences? = null
    /**
     * True while KeyboardStateObserver reports the soft keyboard as shown; callKeyboardAndFocus
     * toggles the keyboard only while this is false.
     */
    private var softShowFlag: Boolean = false
    /**
     * Fragment tags. The lookups below cast by these tags, so each tag must stay paired with the
     * fragment type added under it.
     */
    private val GALLERY_FRAGMENT = "gallery_fragment"
    private val CUSTOM_GIF_FRAGMENT = "custom_gif_fragment"
    private val CONTACT_ATTACHMENT_FRAGMENT = "contact_attachment_fragment"
    private val EMOJI_CONTAINER_FRAGMENT = "emoji_container_fragment"
    private val REPLY_FRAGMENT = "reply_fragment"
    private val FAVORITE_FRAGMENT = "favorites_fragment"
    private val RECIPIENT_FRAGMENT = "recipient_fragment"
    private val SETTING_FRAGMENT = "settings_fragment"
    /**
     * Block state of the open thread, shared by the block card, the drawer item, handleBlockClick
     * and the rewarded-ad callback.
     */
    private var blocked: Boolean = false
    private lateinit var contactPresenter: ContactPresenterImpl
    /**
     * Registered in onStart only while this app is the default SMS app, and unregistered in
     * onStop.
     */
    private var sentReceiver = SentReceiver()
    private var mmsReceiver = MmsReceiver()
    /**
     * Builds round letter avatars with no border for threads that have a contact name.
     */
    private val builder = TextDrawable.builder()
        .beginConfig().withBorder(0).endConfig()
        .round()
    private var settingsItemPresenter: SettingsItemPresenter = SettingsItemPresenter.getInstance(LauncherApp.application)
    /**
     * Latest coin balance and coin SKUs from billingViewModel; emoji purchases and
     * openCurrencyView read them. Both stay null until their LiveData first emits.
     */
    private var coins: CoinsStatus? = null
    private var iapCoinSkus: List<AugmentedSkuDetails>? = null
    private lateinit var contactBlockingDao: ContactBlockingDao
    /**
     * Id of a message reached through search. It is handed to the view model, and updateChatFeed
     * checks it to jump to that message.
     */
    private var searchedMessageId: String? = null
    private lateinit var inflater: LayoutInflater
    /**
     * A single custom toast view reused by every block and unblock toast; only toastText changes
     * between shows.
     */
    private lateinit var toastLayout: View
    private lateinit var toastText: TextView
    private lateinit var billingViewModel: BillingViewModel

    /**
     * An emoji the user tried to use without owning it. The coin-increase observer in onCreate
     * buys it and attaches it after a top-up.
     */
    private var selectedEmoji: SelectedEmojiInfo? = null
    /**
     * Id of the contact menu option chosen in ContactAttachmentFragment. onActivityResult compares
     * it with R.id.vcfTypeContact to choose between a vCard and plain text.
     */
    private var selectedContactOption: Int? = null
    private var admobRewardedManager: AdmobRewardedManager = AdmobRewardedManager.get()
    private var autoCompleteTextView: AutoCompleteTextView? = null

    var adapter: ChatAdapter? = null
        private set

    /**
     * Set once the service connection delivers its binder, and cleared in onDestroy.
     */
    internal var smsPollingService : SMSPollingService? = null

    /**
     * Request codes. CAMERA_REQUEST serves both the camera permission request and the capture
     * activity, so onRequestPermissionsResult and onActivityResult both branch on it.
     */
    private val CONTACT_REQUEST_CODE: Int = 8
    private val CAMERA_REQUEST = 1888
    private val STO_PERMISSION_CODE = 1001
    private val IMAGE_PICK_CODE : Int = 1000
    private val LOCATION_REQUEST_CODE = 2
    /**
     * Path and content uri of the file the camera writes to; both are set before the capture
     * starts and read when its result returns.
     */
    private var capturedImagePath : String? = null
    private var capturedImageUri:Uri? = null
    private lateinit var fileChooserDelegate: FileChooserDelegate

    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null
    /**
     * Path of a shared file from the intent. It is attached once the reply fragment commits, and
     * onSendClick clears it.
     */
    private var shareUri = ""
    /**
     * Whenever items are inserted at position 0, which scrollToLatest treats as the newest
     * message, the list scrolls back to the newest message.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            if (positionStart == 0) {
                scrollToLatest()
            }
        }
    }

    // Keeps the newest message in view when the layout is resized (e.g. by the keyboard)
    private val layoutChangeListener = View.OnLayoutChangeListener { view, _, _, _, bottom, _, _, _, oldBottom ->
        if (!view.isAttachedToWindow) return@OnLayoutChangeListener

        // Only a change in the bottom edge (where the keyboard resizes the list) matters here; a
        // resize that leaves bottom where it was does nothing.
        if (bottom - oldBottom == 0)
            return@OnLayoutChangeListener

        val chatList = findViewById<RecyclerView>(R.id.chatRecyclerView)
        // moveToBottom is true when the list is empty or when the item at the highest adapter
        // position is fully visible; with 30 items that is position 29.
        val moveToBottom = (adapter?.itemCount ?: 0) == 0 || (chatList.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() == (adapter?.itemCount ?: 0) - 1

        // Posted 100 ms later, so the scroll runs after the current layout pass has finished.
        if (moveToBottom) chatList.postDelayed( { scrollToLatest() }, 100L)
    }

    /**
     * A theme picked but not yet confirmed, which onChatViewThemeSetClicked writes to themeValue.
     * The palette button seeds it with the current theme, so confirming without picking restores
     * that theme.
     */
    private var tempThemeValue = ""

    // Views of the layout looked up by their ids (the theme, spam and options code reads them).
    private val chatViewThemeSet get() = findViewById<Button>(R.id.chatViewThemeSet)
    /**
     * Like the getter above, each of these calls findViewById on every read. Nothing is cached,
     * and a view absent from the tree reads as null.
     */
    private val chatMenu get() = findViewById<ImageButton>(R.id.chatMenu)
    private val chatToolbar get() = findViewById<Toolbar>(R.id.chatToolbar)
    private val chatNameTextView get() = findViewById<TextView>(R.id.chatNameTextView)
    private val chatBack get() = findViewById<ImageView>(R.id.chatBack)
    private val chatRecyclerView get() = findViewById<RecyclerView>(R.id.chatRecyclerView)
    private val reply_bar get() = findViewById<ConstraintLayout>(R.id.reply_bar)
    private val smsReplyAttachmentButton get() = findViewById<ImageView>(R.id.smsReplyAttachmentButton)
    private val smsReplySendButton get() = findViewById<ImageView>(R.id.smsReplySendButton)
    private val contact_block_cv get() = findViewById<CardView>(R.id.contact_block_cv)
    private val chat_options_show_button get() = findViewById<View>(R.id.chat_options_show_button)
    private val chat_options_with_next_layout get() = findViewById<View>(R.id.chat_options_with_next_layout)
    private val chat_ad_free_button get() = findViewById<View>(R.id.chat_ad_free_button)
    private val chat_palette_button get() = findViewById<View>(R.id.chat_palette_button)
    private val chat_emoji_button get() = findViewById<View>(R.id.chat_emoji_button)
    private val chat_dnd_button get() = findViewById<View>(R.id.chat_dnd_button)
    private val chat_search_button get() = findViewById<View>(R.id.chat_search_button)
    private val stickerKeyboard get() = findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard)
    private val galleryContainer get() = findViewById<FrameLayout>(R.id.galleryContainer)
    private val customGifContainer get() = findViewById<FrameLayout>(R.id.customGifContainer)
    private val contactAttachmentContainer get() = findViewById<FrameLayout>(R.id.contactAttachmentContainer)


    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // Without an intent there is nothing to show, so the activity finishes before any setup.
        val i : Intent = intent ?: run {
            finish()
            return
        }

        smsTrackingEventsHelper = SmsTrackingEventsHelper()

        // The interstitial shows only when inboxAdMobInterstitialTest equals 2 and the
        // opening_source extra equals the unique-content placement's location.
        if( SettingsItemPresenter.getInstance(this).inboxAdMobInterstitialTest ==2 && i.hasExtra("opening_source") && i.getStringExtra("opening_source") == Placement.UNIQUE_CONTENT.location) {
            InboxChatAdMobLoader.showAd()
        }

        // The delegate must exist before initializeBasicUI sets its listener and before any result
        // reaches onActivityResult.
        fileChooserDelegate = FileChooserDelegate(this)

        contactPresenter = ContactPresenterImpl(this)

        // Dagger injection runs before setContentView and before any injected member is read
        // below.
        DaggerChatComponent.builder()
            .appComponent((application as LauncherApp).appComponent)
            .chatModule(ChatModule())
            .build()
            .inject(this)

        setContentView(com.myhomescreen.messenger.home.emoji.lite.R.layout.activity_sms_thread)
        // This adapter-wide flag is set before showChat creates any ChatAdapter.
        ChatAdapter.setTimeShowFlag(true)

        if (i.hasExtra("searched_message")) {
            searchedMessageId = i.getStringExtra("searched_message")
        }

        var thread : SMSThread? = i.getParcelableExtra("thread")

        // orEmpty turns a missing extra into an empty string, so the blank checks below need no
        // null handling.
        shareUri = i.extras?.getString("shareUri").orEmpty()
        // A thread extra wins. Without one, a shareUri containing "board" falls back to the thread
        // and recipients kept in the companion from the previous open; otherwise thread stays
        // null.
        if (thread == null) {
            if (shareUri.isNotBlank() && shareUri.contains("board")) {
                thread = lastOpenedThread
                chatRecipients = lastChatRecipients
            }
        } else {
            lastOpenedThread = thread
            // Opening the thread clears its unread marker, which is keyed by address.
            LauncherUtils.unreadContactThreadMap.remove(lastOpenedThread?.address)
            prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Thread ids saved in the sms_inbox_spamed preference set get the spam colouring, on
            // API 23 and up only. setContentView has already run, so the views switchSpamLayout
            // tints exist.
            if(prefs?.getStringSet("sms_inbox_spamed", emptySet())?.contains(lastOpenedThread!!.id) == true) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    switchSpamLayout()
                }
            } else {
                Timber.i("it is not potential spam option")
            }
            // Recipients from the intent also replace the companion copy that a later share launch
            // falls back to.
            chatRecipients = i.getParcelableArrayListExtra("recipients")
            lastChatRecipients = chatRecipients
        }

        val notification = i.getBooleanExtra("notification", false)
        val trackEventParams = mutableMapOf<String, String>().apply {
            // isContact is "true" when any recipient of the thread is a saved contact.
            put("isContact", isContactThread(thread).toString())
        }
        if (notification) {
            // From a notification, the default-launcher prompt shows when this app is not the
            // default launcher.
            if (!DefaultLauncher.isDefaultLauncher(application)) {
                showDefault()
            }
            Utils.trackEvent("sms_message_tapped", "notification", trackEventParams)
        } else {

            // Cancels the thread's notification, using the thread id as the notification id; an id
            // of "42" cancels notification 42.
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
        // The searched id reaches the view model before any chat items are observed.
        chatViewModel.setSearchedMessageId(searchedMessageId)

        // Listeners and the hidden attachment fragments are set up before chatState is observed,
        // so a render can already find them by tag.
        initializeBasicUI()

        chatViewModel.chatState.observe(this, Observer {
            updateUI(it)
        })

        // Binding starts before the thread is set; the service calls back through
        // SMSPollingService.Callback once connected.
        bindToService()

        // Must come before setCurrentThreadAddresses, which reads this thread.
        chatViewModel.currentThread = thread

        setCurrentThreadAddresses()

        billingViewModel = ViewModelProvider(this).get(BillingViewModel::class.java)

        // The coin balance and SKU list are cached for emoji purchases and openCurrencyView.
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
        // toastText is the label that every custom toast sets before it is shown.
        toastText = toastLayout.findViewById(com.myhomescreen.messenger.home.emoji.lite.R.id.toast_text)

        // On a coin increase while the missing-coins dialog is open, the dialog closes and the
        // selected emoji is bought with the new balance, then attached from the purchase callback.
        CoinChangeLifecycleObserver(billingViewModel).observe(this,
            { coinChangeEvent ->
                when(val contentChangedEvent = coinChangeEvent.getContentIfNotHandled()) {
                    is CoinChangeEvent.Increase -> {
                        (supportFragmentManager.findFragmentByTag("missing_coins_dialog") as? MissingCoinsIapFragment)?.run {
                            this.dismiss()
                            // The destructuring skips the second field, the image url. The
                            // purchase uses the new balance carried by the event rather than the
                            // cached coins.
                            this@SMSChatActivity.selectedEmoji?.let { (emoji, _, mime, file) ->
                                this@SMSChatActivity.billingViewModel.purchaseEmoji(emoji, contentChangedEvent.new) { _, _ ->
                                    this@SMSChatActivity.addAttachment(emoji.localPath, mime, file, ChatAttachmentsOrigin.EMOJI.location)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            })


        // Keyboard visibility feeds softShowFlag; when the keyboard hides, the recipient field's
        // input type resets to plain text.
        KeyboardStateObserver.getKeyboardStateObserver(this).let { keyboardStateObserver ->
            keyboardStateObserver.setKeyboardVisibilityListener(object : KeyboardStateObserver.OnKeyboardVisibilityListener {
                override fun onKeyboardShow() {
                    softShowFlag = true
                }

                override fun onKeyboardHide() {
                    softShowFlag = false
                    autoCompleteTextView?.let {
                        it.inputType = InputType.TYPE_CLASS_TEXT
                    }
                }

            })
        }

        // The elvis operator binds tighter than ==, so a null address compares as an empty string
        // and fails. Only the 88880000 thread gets the theme picker and the menu button.
        if(lastOpenedThread?.address ?: ""  == "88880000"){
            val btnSet : Button = findViewById(R.id.chatViewThemeSet)

            btnSet.setOnClickListener {
                try {
                    // The menu holds one item, and a click on any item confirms the previewed
                    // theme; a failure to build or show the popup is swallowed.
                    var popup = PopupMenu(this, btnSet)
                    // Group 1, item 2, order 0; picking it confirms the previewed theme.
                    popup.menu.addSubMenu(
                        1, 2, 0, R.string.default_theme)
                        ?.setIcon(com.myhomescreen.messenger.home.emoji.lite.R.drawable.ic_color_lense)
                    popup.setOnMenuItemClickListener { _: MenuItem ->
                        onChatViewThemeSetClicked()
                        true
                    }
                    popup.show()
                } catch (ex: Exception) {
                }
            }

            findViewById<ImageButton>(R.id.chatMenu).visibility = View.VISIBLE
            // Applies the stored theme to this thread's views when it opens.
            setChatTheme(themeValue)
        }
    }

    /**
     * Registered for the app's MMS_RECEIVED action in onStart; each broadcast makes the view model
     * reload messages.
     */
    inner class MmsReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("MMS Received")
            chatViewModel.onNewMessageReceived()
        }
    }

    // Confirms the previewed chat theme; the first time a theme is chosen a welcome message is emulated.
    private fun onChatViewThemeSetClicked() {
        // tempThemeValue is written as is, then read back through themeValue
        // for tracking.
        themeValue = tempThemeValue
        // The confirm button hides and the menu button returns.
        chatViewThemeSet.visibility = View.GONE
        chatMenu.visibility = View.VISIBLE
        fireChatThemeTrack(themeValue)
        // chatThemeFlag makes the welcome message a one-time event: the message is inserted, the
        // list is reloaded, and then the flag is set.
        if (!SettingsItemPresenter.getInstance(this).chatThemeFlag) {
            emulateMessagesForMessengerHomeThemeChosenPush()
            chatViewModel.onNewMessageReceived()
            SettingsItemPresenter.getInstance(this).chatThemeFlag = true
        }
        // Rebinds all rows after the theme change.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Logs messenger_thread_be_set with a colour label for the five known theme keys, and nothing
     * for any other value. The position comes from the adapter's colorPosMap, and a missing entry
     * or adapter gives the text "null"; a map without a "blue" key yields pos "null".
     */
    private fun fireChatThemeTrack(theme: String?) {
        val colorPosMap = adapter?.colorPosMap
        when (theme) {
            "messenger_home_thread_theme_bet" -> {
                Timber.i("chat button clicked MESSENGER_HOME_THREAD_THEME_BET")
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

    /**
     * Recolours the toolbar, title, back and menu icons, confirm button, list tint, reply bar and
     * status bar for one of five theme keys; an unknown key leaves every view as it is. Any
     * exception is reported as a crash event instead of propagating.
     */
    private fun setChatTheme(theme: String) {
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
                    // The reply bar and its two buttons are recoloured only when the bar is found
                    // in the view tree, because the getters read null otherwise.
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

    /**
     * Inserts an inbox SMS from 88880000 into the system SMS provider, but only when the default
     * SMS package is one of the two listed names; the provider accepts writes only from the
     * default SMS app.
     */
    private fun emulateMessagesForMessengerHomeThemeChosenPush() {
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
            contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
            Timber.d("Insert received msg [%s] into content provider.", "This is my test okay?")
        }
    }

    /**
     * Marks a thread saved as spam by tinting the toolbar and the block card; onCreate calls it
     * only on API 23 and up.
     */
    private fun switchSpamLayout() {
        chatToolbar.setBackgroundColor(Color.parseColor("#FFCBCB"))
        contact_block_cv.setCardBackgroundColor(Color.parseColor("#f05654"))
    }

    /**
     * Wires the back, options and attachment-source listeners and adds the gallery, GIF and
     * contact fragments with their containers hidden. It runs once from onCreate, before chatState
     * is observed, because later panels find these fragments by tag and cast them.
     */
    private fun initializeBasicUI() {
        Timber.d("initializeBasicUI")

        chatBack.setOnClickListener {
            // Marks the exit as a back press for InboxChatAdMobLoader before leaving through
            // finishActivity.
            InboxChatAdMobLoader.pressedBackInChat = true
            finishActivity()
        }

        // A local toggle captured by the listener: the first tap shows the options row over a
        // hidden toolbar, and the next tap restores the toolbar.
        var showOptionsLayoutFlag = true
        chat_options_show_button.setOnClickListener {
            if (showOptionsLayoutFlag) {
                chat_options_with_next_layout.visibility = View.VISIBLE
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
            // Saves the current theme to tempThemeValue, then switches themeValue to the bet key
            // and the status bar colour to match, without recolouring the other views. The confirm
            // button appears in place of the menu.
            tempThemeValue = themeValue
            themeValue = "messenger_home_thread_theme_bet"
            chatViewThemeSet.visibility = View.VISIBLE
            chatMenu.visibility = View.GONE
            Utils.setStatusBarColor(this, Color.parseColor("#76B5FE"))
        }

        chat_emoji_button.setOnClickListener {
            // Opens the file chooser filtered to images; the chosen file returns through the
            // listener below.
            fileChooserDelegate.showInChooserSelect(FileChooserDelegate.TYPE_IMAGE)
        }

        chat_dnd_button.setOnClickListener { }

        chat_search_button.setOnClickListener { }

        fileChooserDelegate.setListener(object: FileChooserDelegate.FileChooserListener {
            override fun onFileChosen(attachment: MmsAttachment) {
                // Posted to the main looper, so the attachment is added on the UI thread after the
                // current message.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    val selectedStreamUri = Uri.fromFile(attachment.file)
                    // Compression only gates the add here: a null result drops the pick, and
                    // otherwise the chosen file itself, not the compressed copy, is attached.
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
                // attachSticker downloads the sticker asynchronously, so the keyboard closes
                // before the download finishes.
                attachSticker(sticker)
                stickerKeyboard.hide()
            }
        })

        // Each replace is committed asynchronously with state loss allowed. The container is
        // hidden right away, so the fragment exists but stays hidden until its panel opens.
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.galleryContainer,
                ChatGalleryFragment(),
                GALLERY_FRAGMENT
            )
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

    /**
     * Chooses the chat list background in order: a locally saved background file when its path is
     * not "unknown", then a remote image for the image_type background, else a colour resource id.
     * Both image branches load asynchronously through Glide, centre-cropped and disk-cached, and
     * set the drawable only when it is ready; onResume calls this again, so a theme change shows
     * on return.
     */
    private fun setupBackground() {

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
            // In this branch the background value must be a colour resource id; the cast throws
            // for any other type.
            findViewById<RecyclerView>(R.id.chatRecyclerView).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    CustomThemeUtility.getCurrentBackground().background as Int
                )
            )
        }
    }

    /**
     * Routes chatState: Loading only logs, Error goes to an empty handler, and Render shows either
     * an existing thread or the new-conversation composer.
     */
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

    /**
     * Below API 24, returns the cached blocked flag without querying. Otherwise it checks the
     * thread address against the list queryBlockedContacts returns for argument 0. On failure the
     * previous flag is kept and returned.
     */
    private fun isContactBlocked(thread: SMSThread): Boolean {
        try {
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

    /**
     * Builds the thread screen: header buttons, a fresh ChatAdapter bound to the paged items, the
     * reply and settings fragments, drawer actions, and the block and add-contact cards. It can
     * run again for each new ShowChat state, so fragments are replaced rather than added, and the
     * layout listener is attached at the very end.
     */
    private fun showChat(chat: SMSChatState.ShowChat) {
        // One recipient shows the call button, and more than one marks the thread as a group chat;
        // with no recipients both stay as they are.
        if (chat.thread.chatRecipients?.size == 1) {
            findViewById<ImageView>(R.id.chatPhone).visibility = View.VISIBLE
        } else if ((chat.thread.chatRecipients?.size ?: 0) > 1) {
            isGroupChat = true
        }

        findViewById<LinearLayout>(R.id.toolbarContainer).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.newConvoContainer).visibility = View.GONE

        val layoutManager = WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, true)
        // stackFromEnd keeps items at the end of the list while they don't fill it.
        layoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager = layoutManager

        // Each ShowChat creates a new adapter, and the insert observer is registered on it right
        // after the items are observed.
        adapter = ChatAdapter(this)
        findViewById<RecyclerView>(R.id.chatRecyclerView).adapter = adapter

        chatViewModel.chatItemsLiveData?.observe(this, Observer { updateChatFeed(it) })
        adapter?.registerAdapterDataObserver(adapterDataObserver)

        // The reply fragment is built for the companion's last opened address, which onCreate set
        // from the intent thread.
        val replyFragment = SMSReplyFragment.newInstance(lastOpenedThread?.address)
        // runOnCommit runs the shared-file attach only after the reply fragment is in place,
        // because addAttachment finds it by REPLY_FRAGMENT.
        supportFragmentManager.beginTransaction()
            .replace(R.id.chat_root, replyFragment, REPLY_FRAGMENT)
            // A shared emoji (ShareMessengerFragment) is attached once the reply bar exists.
            .runOnCommit { if (shareUri.isNotBlank()) addAttachment(shareUri, URLConnection.guessContentTypeFromName(shareUri), File(shareUri), ChatAttachmentsOrigin.EMOJI.location) }
            .commitAllowingStateLoss()

        supportFragmentManager.beginTransaction()
            .replace(R.id.chatSettingsContainer, SMSSettingsFragment(), SETTING_FRAGMENT)
            .commitAllowingStateLoss()
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE

        // Prediction taps go to this particular reply fragment instance.
        findViewById<PredictionsView>(R.id.chatPredictionsView).setOnPredictionClickListener(
            ChatPredictionClickListener(
                replyFragment
            )
        )

        findViewById<ImageView>(R.id.chatPhone).setOnClickListener {
            try {
                // Builds a tel: uri from the trimmed address; " 5550100 " becomes tel:5550100.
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

        // The 88880000 thread hides the call button and shows the menu button instead.
        if (lastOpenedThread?.address == "88880000") {
            trackEvent("messenger_thread_opened")
            findViewById<ImageView>(R.id.chatPhone).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.chatMenu).visibility = View.VISIBLE
        }

        // When isMessengerLiteLauncher is true, the customization entry is hidden in both the
        // toolbar and the drawer.
        if (isMessengerLiteLauncher())
        {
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
                // Calls showComposer before opening the theme editor, so the layout behind
                // switches to the composer.
                R.id.nav_chat_customize -> {
                    showComposer()
                    trackEvent("sms_open_chat_customization", CustomizeThemeOrigin.CHAT_TOOLBAR.location)
                    findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawers()
                    startActivity(
                        Intent(
                            this,
                            CustomizeThemeActivity::class.java
                        )
                    )
                }
                // Only this drawer item goes through onChatMenuItemSelected; the other two are
                // handled inline here.
                R.id.nav_chat_black_contact -> onChatMenuItemSelected(chat, item)
                // Shows a dialog whose only button dismisses it, then deletes the thread through
                // the view model with threadId parsed as a uri. A null threadId deletes nothing.
                R.id.nav_chat_delete -> {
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

            // Returning true for every item marks the tapped item as selected in the drawer.
            return@setNavigationItemSelectedListener true
        }

        findViewById<ImageButton>(R.id.chatMenu).setOnClickListener {
            findViewById<DrawerLayout>(R.id.mDrawerLayout).openDrawer(Gravity.END)
        }

        // The add-contact card shows only for threads without a contact name, and the block card
        // only on API 24 and up; the options container hides when neither applies.
        val addContactVisibility = chat.thread.contactName.isNullOrBlank()
        val blockContactAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility =
            if (addContactVisibility || blockContactAvailable) View.VISIBLE else View.GONE
        findViewById<CardView>(R.id.contact_block_cv).visibility =
            if (blockContactAvailable) View.VISIBLE else View.GONE
        findViewById<CardView>(R.id.contact_add_cv).visibility =
            if (addContactVisibility) View.VISIBLE else View.GONE

        // contactBlockingDao is created only in this branch, so any code that uses it must run on
        // API 24 and up after showChat.
        if (blockContactAvailable) {
            showChatOptions(true)

            contactBlockingDao = ContactBlockingDao(this)
            // A thread that is already blocked opens with the unblock label and a toast saying it
            // is blocked.
            blocked = isContactBlocked(chat.thread)

            if (blocked) {
                findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.unblock_contact)
                findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_unblocked_contact))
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

            // The card toggles the block state. Unblocking restores the call button and the bottom
            // cards. Blocking also blocks the thread through the view model and closes the screen,
            // removing the task when blockThread returns true.
            findViewById<CardView>(R.id.contact_block_cv).setOnClickListener {
                try {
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
        // For a group chat, every recipient's phone and name go to the add-contact helper;
        // otherwise only the thread address does.
        findViewById<CardView>(R.id.contact_add_cv).setOnClickListener {
            if (addContactVisibility) {
                if (this.isGroupChat) {
                    smsTrackingEventsHelper?.trackMessengerEvent(SmsTrackingEventsHelper.GROUP_CHAT_THREAD_ADD_CONTACT_CLICKED)
                    addContactInitByPhones(this,chat.thread.chatRecipients!!.getRecipientsPhones(),chat.thread.chatRecipients!!.getRecipientsNames())
                } else {
                    addContactInitByPhone(this,chat.thread.address.toString())
                }
            }
        }
        // bindOpenedChat sets the header text, avatar and info actions. It needs the gallery
        // fragment added in initializeBasicUI.
        bindOpenedChat(chat.thread)

        // Added last, so resizes start scrolling only once the adapter is in place.
        findViewById<RecyclerView>(R.id.chatRecyclerView).addOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * Handles a drawer action, closes the drawer and always returns true. The block item first
     * logs tracking events. It then opens the premium paywall when the user is not premium and the
     * thread is not yet blocked; otherwise it toggles the block state, so unblocking never needs
     * premium.
     */
    private fun onChatMenuItemSelected(state: SMSChatState.ShowChat, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_chat_black_contact -> {
                Utils.trackEvent("messenger_chat_menu_block_contact_from_3_dot")
                if (blocked) {
                    Utils.trackEvent("sms_unblock_clicked", "chat")
                    Utils.trackEvent("sms_unblock_clicked_from_3_dots")
                } else {
                    Utils.trackEvent("sms_block_clicked")
                    Utils.trackEvent("sms_block_clicked_from_3_dots")
                    LauncherUtils.sendGoogleCampaignTrack(this, "sms_block_clicked")
                    FirebaseAnalytics.getInstance(this).logEvent("sms_block_clicked", null)
                }
                // blocking needs premium; unblocking does not
                if (!settingsItemPresenter.isIapPurchased() && !blocked) {
                    // Registers for the rewarded-ad callback; when the paywall's rewarded video
                    // finishes, onRewardVideoFinished performs the block.
                    admobRewardedManager.addRewardedListener(this)
                    IapPremiumFragment.create(Placement.SMS_CHAT, IAPOrigin.CHAT,
                            IapPremiumFragment.SecondPromptType.DISCOUNT_AFTER_REWARDED)
                            .show(supportFragmentManager, "IapFragment")
                    Utils.trackEvent("iap_shown")
                } else {
                    handleBlockClick(state.thread)
                }
            }
            R.id.nav_chat_customize -> {
                Utils.trackEvent("sms_open_chat_customization", CustomizeThemeOrigin.CHAT_MENU.location)
                startActivity(Intent(this, CustomizeThemeActivity::class.java))
            }
            R.id.nav_chat_delete -> {
                Utils.trackEvent("chat_menu_delete_conversation")
                val transaction = Transaction(this)
                Timber.d("Deleting conversation %s", state.thread.id)
                // Deletes through Transaction by thread id, then leaves through onBackPressed.
                transaction.deleteThread(state.thread.id)
                Toast.makeText(this, getString(R.string.chat_deleted_conversation), Toast.LENGTH_SHORT).show()
                onBackPressed()
            }
            else -> Toast.makeText(this, "No item selected", Toast.LENGTH_SHORT).show()
        }
        findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(findViewById<NavigationView>(R.id.chatMenuItems))
        return true
    }

    /**
     * Toggles the chat menu drawer: it opens when closed and closes when open.
     */
    private fun onChatMenuClick() {
        if (!findViewById<DrawerLayout>(R.id.mDrawerLayout).isDrawerOpen(findViewById<NavigationView>(R.id.chatMenuItems))) {
            findViewById<DrawerLayout>(R.id.mDrawerLayout).openDrawer(findViewById<NavigationView>(R.id.chatMenuItems))
        } else {
            findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(findViewById<NavigationView>(R.id.chatMenuItems))
        }
    }

    /**
     * Applies the same premium gate as the drawer's block item, but logs the big-button event
     * names.
     */
    private fun onBlockButtonClick(state: SMSChatState.ShowChat) {
        if (blocked) {
            Utils.trackEvent("sms_unblock_clicked", "chat")
            Utils.trackEvent("sms_unblock_clicked_from_big_button", "chat")
        } else {
            Utils.trackEvent("sms_block_clicked")
            Utils.trackEvent("sms_block_clicked_from_big_button")
            LauncherUtils.sendGoogleCampaignTrack(this, "sms_block_clicked")
            FirebaseAnalytics.getInstance(this).logEvent("sms_block_clicked", null)
        }
        // blocking needs premium; unblocking does not
        if (!settingsItemPresenter.isIapPurchased() && !blocked) {
            admobRewardedManager.addRewardedListener(this)
            IapPremiumFragment.create(Placement.SMS_CHAT, IAPOrigin.CHAT,
                    IapPremiumFragment.SecondPromptType.DISCOUNT_AFTER_REWARDED)
                    .show(supportFragmentManager, "IapFragment")
            Utils.trackEvent("iap_shown")
        } else {
            handleBlockClick(state.thread)
        }
    }

    /**
     * true starts the system create-contact flow for the thread; false calls
     * navigateAddContactToGroup.
     */
    private fun onAddContactClick(createNewContact: Boolean, state: SMSChatState.ShowChat) {
        if (createNewContact) {
            navigateCreateNewContact(state.thread)
        } else {
            navigateAddContactToGroup()
        }
    }

    /**
     * Opens the system insert-contact screen with the thread address prefilled as the phone, or an
     * empty string when the address is null. Without a handling app, only a crash event is
     * recorded.
     */
    private fun navigateCreateNewContact(thread: SMSThread) {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, thread.address
                ?: "")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Toggles the block state through removeBlockedContact and addBlockedContact, then updates the
     * label, icon and toast. The block card uses unblockContact and blockContact instead. A null
     * address skips the DAO call but still flips the flag and the UI.
     */
    private fun handleBlockClick(thread: SMSThread) {
        if (blocked) {
            findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.block_contact)
            findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_blocked_contact))
            thread.address?.let {
                contactBlockingDao.removeBlockedContact(it)
            }
            toastText.text = resources.getString(R.string.contact_unblocked)
            Toast(this).apply {
                duration = Toast.LENGTH_SHORT
                view = toastLayout
            }.show()
            blocked = false
        } else {
            findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.unblock_contact)
            findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_unblocked_contact))
            thread.address?.let {
                contactBlockingDao.addBlockedContact(it)
            }
            toastText.text = resources.getString(R.string.contact_blocked)
            Toast(this).apply {
                duration = Toast.LENGTH_SHORT
                view = toastLayout
            }.show()
            blocked = true
        }
    }

    /**
     * scrolls to the first item, which is the latest message
     */
    private fun scrollToLatest() {
        // postDelayed with 0 queues the scroll behind the pending layout, so a list that was just
        // submitted is laid out first.
        findViewById<RecyclerView>(R.id.chatRecyclerView).postDelayed({
            val manager = findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager as? LinearLayoutManager
            manager?.scrollToPositionWithOffset(0, 0)
        }, 0)


    }

    /**
     * The same deferred scroll as scrollToLatest, to a given position aligned at offset 0.
     */
    private fun scrollToTop(position: Int) {
        findViewById<RecyclerView>(R.id.chatRecyclerView).postDelayed({
            val manager = findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager as? LinearLayoutManager
            manager?.scrollToPositionWithOffset(position, 0)
        }, 0)
    }

    /**
     * Hands the paged list to the adapter. It jumps to the searched message only when that message
     * is the last loaded item: with 50 items whose last id matches, it scrolls to 49, and a match
     * elsewhere does not scroll.
     */
    private fun updateChatFeed(list: PagedList<Message>) {
        adapter?.submitList(list)
        if (searchedMessageId != null && list.size > 0)
            if (list.last().id == searchedMessageId) {
                scrollToTop(list.size - 1)
            }
        // A full rebind follows every submission.
        adapter?.notifyDataSetChanged()
    }

    /**
     *
     * recipient preview (for new convo with no recipients added)
     */
    private fun showComposer() {
        // Switches to the new-conversation layout: hides the options and the thread toolbar, and
        // shows the composer with its empty-state text. The recipient, favourites and reply
        // fragments are replaced under their tags, and predictions are bound to the new reply
        // fragment.
        Timber.d("showComposer")
        // hide toolbar options
        findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility = View.GONE

        findViewById<LinearLayout>(R.id.toolbarContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.newConvoContainer).visibility = View.VISIBLE
        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.chatRecipientContainer, SMSRecipientFragment(), RECIPIENT_FRAGMENT)
            it.commitAllowingStateLoss()
        }
        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.favoriteContactsContainer, SMSFavoritesFragment(), FAVORITE_FRAGMENT)
            it.commitAllowingStateLoss()
        }
        supportFragmentManager.beginTransaction().let {
            // The reply fragment is built for the last opened address, which stays null when no
            // thread was ever opened.
            val replyFragment = SMSReplyFragment.newInstance(lastOpenedThread?.address)
            it.replace(R.id.chat_root, replyFragment, REPLY_FRAGMENT)
            it.commitAllowingStateLoss()

            findViewById<TextView>(R.id.chatNoRecipientEmptyState).visibility = View.VISIBLE
            findViewById<PredictionsView>(R.id.chatPredictionsView).setOnPredictionClickListener { prediction ->
                replyFragment.onPredictionClick(prediction)
            }
        }

    }

    /**
     * Leaves the chat for the launcher's inbox: sets RESULT_OK, clears the open-thread addresses,
     * starts MainLauncher with the inbox-from-chat action and then finishes. finish sits inside
     * the try, so if the start throws the chat stays open and only a crash event is recorded.
     */
    private fun finishActivity() {
        setResult(Activity.RESULT_OK)
        resetCurrentThreadAddresses()

        try {
            startActivity(Intent(this, MainLauncher::class.java).apply {
                action = "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_INBOX_FROM_CHAT"
            })

            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name, e.stackTraceToString())
        }

    }

    /**
     * Back closes, in order, a visible emoji panel, then an open attachment container, and only
     * then the chat itself. The toolbar is made visible first because the gallery and GIF panels
     * hide it.
     */
    override fun onBackPressed() {
        findViewById<Toolbar>(R.id.chatToolbar).visibility = View.VISIBLE
        InboxChatAdMobLoader.pressedBackInChat = true
        val emojiFragment = supportFragmentManager.findFragmentByTag(EMOJI_CONTAINER_FRAGMENT)

        if (emojiFragment != null && emojiFragment.isVisible) {
            closeEmojiFragment()
        } else if (findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.GONE
            // Clicking the attachment button moves the reply bar's attachment toggle back along
            // with the hidden container.
            findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
        } else {
            finishActivity()
        }
    }


    /**
     * Returns the first phone number stored for the contact at the cursor's current row. It
     * returns an empty string when the contact has no number or the phone query returns null. The
     * cursor must already sit on a row, which getContactName does in onActivityResult.
     */
    private fun getContactNumber(cursor: Cursor): String {
        var contactNumber = ""
        if (cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
            val id = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
            val phoneCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
                    null,
                    null)

            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    contactNumber = phoneCursor.getString(
                            phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    Timber.i("contact number $contactNumber")
                    // trimIndent on a one-line number drops its leading whitespace.
                    contactNumber = contactNumber.trimIndent()

                }
                phoneCursor.close()
            }

        }
        return contactNumber
    }


    /**
     * Moves to the first row and reads its display name; this also positions the cursor for
     * getContactNumber, which must run after it.
     */
    private fun getContactName(cursor: Cursor): String? {
        cursor.moveToFirst()
        return cursor.getString(cursor.getColumnIndexOrThrow(
                ContactsContract.Contacts.DISPLAY_NAME))
    }

    /**
     * Walks every row from the cursor's current position, and every email of each row; the last
     * email read wins, and null means none. It needs a cursor that has not been advanced, which is
     * why onActivityResult passes a fresh query.
     */
    private fun getContactEmail(cursor: Cursor): String? {
        var email: String? = null
        var emailCursor: Cursor?
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                emailCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null)

                while (emailCursor!!.moveToNext()) {
                    email = emailCursor.getString(
                            emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS))
                }
                emailCursor.close()
            }
        }
        return email
    }


    /**
     * Walks the rows the same way as getContactEmail, over postal entries. Each entry overwrites
     * street, city, region, country and postcode, so the last one wins. With none, the returned
     * Address has every field unset, but it is never null.
     */
    private fun getContactAddress(cursor: Cursor): Address {
        var id: String
        var postalCursor: Cursor?
        val address = Address()
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))

                postalCursor = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + id,
                        null, null)
                while (postalCursor!!.moveToNext()) {
                    address.streetAddress = postalCursor.getString(postalCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.STREET))
                    address.locality = postalCursor.getString(postalCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                    address.region = postalCursor.getString(postalCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.REGION))
                    address.country = postalCursor.getString(postalCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY))
                    address.postalCode = postalCursor.getString(postalCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))
                }
                postalCursor.close()
            }
        }
        return address
    }

    /**
     * Routes results by request code. Contact picks become a vCard attachment or plain text,
     * camera and system-picker images are attached, and favourite picks go to the favourites
     * fragment. Every result is then also offered to fileChooserDelegate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CONTACT_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                try {
                    val uri = data!!.data
                    // The first cursor serves the name and number. Email and address each get a
                    // fresh query because they iterate from before the first row.
                    val primaryCursor = getPrimaryCursor(uri)
                    val name = primaryCursor?.let { getContactName(it) }
                    var phoneNumber = primaryCursor?.let { getContactNumber(it) }
                    val email = getPrimaryCursor(uri)?.let { getContactEmail(it) }
                    val address = getPrimaryCursor(uri)?.let { getContactAddress(it) }

                    var sendRawText = false
                    // The card path runs only when the option stored by onContactMenuItemClick
                    // equals R.id.vcfTypeContact; any other choice sends the contact as text.
                    if (selectedContactOption != null && selectedContactOption == R.id.vcfTypeContact) {
                        try {
                            val vcard = VCard()
                            vcard.formattedName = FormattedName(name)
                            // Spaces are removed, and +1 is prefixed when there is no leading
                            // plus; "555 0100" becomes "+15550100".
                            phoneNumber = phoneNumber?.replace(" ", "")
                            phoneNumber = if (phoneNumber?.startsWith("+") == false) "+1$phoneNumber" else phoneNumber

                            val tel = Telephone(TelUri.Builder(phoneNumber).build())
                            tel.types.add(TelephoneType.CELL)
                            vcard.addTelephoneNumber(tel)
                            email?.let {
                                vcard.addEmail(email)
                            }
                            // getContactAddress never returns null, so an address property is
                            // added whenever the contact query succeeded.
                            address?.let {
                                vcard.addAddress(address)
                            }

                            val file = getContactCardFile()

                            // The card is written to a timestamped .vcf file and attached with the
                            // text/x-vCard type. A null file attaches nothing and leaves
                            // sendRawText false.
                            file?.let {
                                Ezvcard.write(vcard).go(it)
                                addAttachment(it.name, "text/x-vCard", it, ChatAttachmentsOrigin.VCARD_CONTACT.location)
                            }
                        } catch (e: Exception) {
                            // Any failure while building or writing the card falls back to text.
                            Toast.makeText(this, "Cannot attach contact card!", Toast.LENGTH_SHORT).show()
                            sendRawText = true
                            e.printStackTrace()
                            smsTrackingEventsHelper?.trackCrashEvent(javaClass.name,
                                    e.stackTraceToString())
                        }
                    } else {
                        sendRawText = true
                    }

                    if (sendRawText) {
                        // The text form has two lines, such as "[Name] Sam" and then "[Phone]
                        // +15550100". The number may already be normalised if the card path failed
                        // after that step.
                        val contactInfo = "[Name] $name\n" + "[Phone] $phoneNumber"

                        Timber.i("contact info $contactInfo")

                        // Replaces the reply field's text rather than appending to it. The casts
                        // throw when the reply fragment or its view is missing, and the outer
                        // catch reports that.
                        val smsReplyFragment = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT) as SMSReplyFragment
                        val smsReplyEditText = smsReplyFragment.view!!.findViewById<EditText>(R.id.smsReplyEditText)
                        smsReplyEditText.setText(contactInfo)
                        Utils.trackEvent("added_text_contact")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                            e.stackTraceToString())
                }
            }
            CAMERA_REQUEST -> {
                try {
                    // Runs for any result code once a capture path was prepared, passing that path
                    // on as a camera-origin image.
                    capturedImagePath?.let { notifyGalleryItemClicked(it, ChatAttachmentsOrigin.CAMERA.location) }
                } catch (e: Exception) {
                    Timber.d("Nothing captured!")
                    Toast.makeText(this, "Nothing captured!", Toast.LENGTH_LONG).show()
                    smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                            e.stackTraceToString())
                }
            }
            // The favourite slot's contact picker, started by the favourites' adapter on this activity.
            com.veldaren.rocketl.customcontent.sms.FavContactWidget.GET_CONTACT ->
                supportFragmentManager.findFragmentByTag(FAVORITE_FRAGMENT)?.onActivityResult(requestCode, resultCode, data)
            else -> {
                // A system picker result is resolved to a file path; a uri that cannot be resolved
                // attaches nothing.
                if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
                    var uri = data?.data
                    var path = ThemeFileUtils(this).getPath(uri);
                    path?.let {
                        Timber.d("System gallery image picked $it")
                        notifyGalleryItemClicked(it, ChatAttachmentsOrigin.SYSTEM_GALLERY.location)
                    }
                }
            }
        }

        // Runs after every branch above, whatever the request code.
        fileChooserDelegate.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Queries the picked contact uri for all columns; returns null when no uri came back.
     */
    private fun getPrimaryCursor(uri: Uri?): Cursor? {
        return uri?.let {
            contentResolver.query(it, null, null, null, null)
        }
    }

    /**
     * Only the first grant result is checked. A grant resumes the action that asked: storage opens
     * the picker, camera re-enters requestCameraPermission, location retries the location button,
     * and anything else, such as the SMS set, notifies the view model. A denial of any of them
     * finishes the activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == STO_PERMISSION_CODE) pickImage()
            else if (requestCode == CAMERA_REQUEST) requestCameraPermission(this)
            else if (requestCode == LOCATION_REQUEST_CODE) onLocationButtonClick()
            else chatViewModel.onPermissionsGranted()
        } else finish()
    }

    override fun getThreadId(): Long {
        // ContactView's thread id as a Long, or 0 when no thread is set; the id text must be
        // numeric or toLong throws.
        return chatViewModel.currentThread?.id?.toLong() ?: 0L;
    }

    override fun onTextChanged(text: String) {
        // Passes every reply text change to the predictions row.
        findViewById<PredictionsView>(R.id.chatPredictionsView).onTextChanged(text)
    }

    /**
     * Appends the current time as a ts query parameter, so each attach uses a distinct url and
     * Glide's cache key never matches an earlier download. The downloaded file is attached under
     * the sticker's title and format.
     */
    private fun attachSticker(sticker: Sticker) {
        val uri = Uri.parse(sticker.url)
                .buildUpon()
                .appendQueryParameter("ts", System.currentTimeMillis().toString())
                .toString()
        Glide.with(this)
                .asFile()
                .load(uri)
                .into(object : SimpleTarget<File?>() {
                    override fun onResourceReady(resource: File, transition: Transition<in File?>?) {
                        addAttachment(sticker.title, sticker.format, resource, ChatAttachmentsOrigin.STICKER.location)
                    }
                })
    }

    /**
     * The same timestamped download as attachSticker; the attachment is named by the timestamped
     * url and typed image/gif.
     */
    private fun attachGif(gif: CustomGIF) {
        val uri = Uri.parse(gif.url)
                .buildUpon()
                .appendQueryParameter("ts", System.currentTimeMillis().toString())
                .toString()

        Glide.with(this)
                .asFile()
                .load(uri)
                .into(object : CustomTarget<File?>() {
                    override fun onResourceReady(resource: File, transition: Transition<in File?>?) {
                        addAttachment(uri, "image/gif", resource, ChatAttachmentsOrigin.GIF.location)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        // no op
                    }
                })
    }

    /**
     * Remembers an unowned emoji so that a later coin top-up can buy it, then asks billing to
     * purchase with the cached coins, which are null before the first emission. Success counts the
     * use and attaches the emoji's local file; IAPRedirect opens the seasonal offer, and
     * MissingCoins opens the coin offer. Owned emojis go through the same purchase call.
     */
    override fun onEmojiSelected(imageUrl: String?, mime: String?, file: File?, emoji: Emoji) {
        Timber.d("OnEmojiSelected")
        if (!emoji.purchased) {
            selectedEmoji = SelectedEmojiInfo(emoji, imageUrl, mime, file)
        }
        billingViewModel.purchaseEmoji(emoji, coins) { purchased: Boolean, purchaseResult: EmojiPurchaseResult ->
            if (purchased) {
                emojiViewModel.updateEmojiUsedCount(emoji)
                addAttachment(emoji.localPath, mime, file, ChatAttachmentsOrigin.EMOJI.location)
            } else if (purchaseResult == EmojiPurchaseResult.IAPRedirect) {
                val dialog = SeasonalPushFragment.newInstance()
                dialog.show(supportFragmentManager, "seasonal_fragment")
            } else if (purchaseResult == EmojiPurchaseResult.MissingCoins) {
                openCurrencyView()
            }
        }
    }

    /**
     * Offers the first coin SKU whose title contains "850"; when no such SKU exists or none are
     * loaded yet, a toast shows instead. The dialog tag must stay "missing_coins_dialog", because
     * the coin-increase observer in onCreate finds the dialog by that tag.
     */
    private fun openCurrencyView() {
        val sku = iapCoinSkus?.find { it.title?.contains("850") == true }

        if (sku != null) {
            val dialog = MissingCoinsIapFragment.newInstance(sku, "Most Popular",
                    R.drawable.coins_850, R.drawable.bg_blue_gradient)
            Utils.trackEvent("sms_chat_emoji_iap_dialog_clicked")
            dialog.show(supportFragmentManager, "missing_coins_dialog")
        } else {
            Toast.makeText(this, "There was an issue loading your offers!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Follows the same purchase flow as onEmojiSelected, for taps in the recent-emoji row.
     */
    override fun onRecentEmojiClicked(imageUrl: String?, mime: String?, file: File?, emoji: Emoji) {
        Timber.d("onRecentEmojiClicked")
        if (!emoji.purchased) {
            selectedEmoji = SelectedEmojiInfo(emoji, imageUrl, mime, file)
        }
        billingViewModel.purchaseEmoji(emoji, coins) { purchased: Boolean, purchaseResult: EmojiPurchaseResult ->
            if (purchased) {
                emojiViewModel.updateEmojiUsedCount(emoji)
                addAttachment(emoji.localPath, mime, file, ChatAttachmentsOrigin.EMOJI.location)
            } else if (purchaseResult == EmojiPurchaseResult.IAPRedirect) {
                val dialog = SeasonalPushFragment.newInstance()
                dialog.show(supportFragmentManager, "seasonal_fragment")
            } else if (purchaseResult == EmojiPurchaseResult.MissingCoins) {
                openCurrencyView()
            }
        }
    }

    /**
     * Hands a file to the reply fragment when that fragment implements OnAttachmentListener. A
     * null name, a null file or a missing reply fragment drops the attachment silently, and a null
     * origin becomes UNKNOWN.
     */
    fun addAttachment(name: String?, mime: String?, file: File?, origin: String?) {
        name?.let {
            file?.let {
                val replyAttachmentListener = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT)
                if (replyAttachmentListener is OnAttachmentListener) {
                    replyAttachmentListener.onAttachmentSelected(name, mime, file, origin ?: ChatAttachmentsOrigin.UNKNOWN.location)
                }
            }
        }
    }

    /**
     * Binds SMSPollingService with BIND_AUTO_CREATE and registers this activity for SMS callbacks
     * once the binder arrives; a binder of any other type leaves smsPollingService null. onDestroy
     * unbinds the service by component name.
     */
    private fun bindToService() {
        val smsServiceConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName,
                                            iBinder: IBinder) {
                if (iBinder is BaseBoundService.NotificationServiceBinder<*>) {
                    smsPollingService = iBinder.service as SMSPollingService
                    smsPollingService?.registerCallback(this@SMSChatActivity)
                }
            }

            override fun onServiceDisconnected(componentName: ComponentName) {}
        }
        LauncherApp.servicesManager.bindService(Intent(this, SMSPollingService::class.java), smsServiceConnection,
                BIND_AUTO_CREATE)
    }

    /**
     * Unregisters both receivers. They were registered only while this app is the default SMS app,
     * so the exception for an unregistered receiver is caught and reported instead of thrown.
     */
    override fun onStop() {
        super.onStop()

        // sentReceiver is non-null, so the let always runs; Throwable is caught for it, and only
        // IllegalArgumentException for the MMS receiver.
        sentReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (th: Throwable) {
                Timber.e(th)
                smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                        th.stackTraceToString())
            }
        }

        mmsReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                Timber.e(e)
                smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                        e.stackTraceToString())
            }
        }
    }

    /**
     * Drops references and listeners before unbinding the service. super.onDestroy runs before the
     * sticker keyboard is hidden, and the whole sequence is wrapped so that a failure in any step
     * is reported instead of thrown.
     */
    override fun onDestroy() {
        Timber.d("onDestroy")

        try {
            autoCompleteTextView = null

            smsPollingService?.unregisterCallback(this)
            adapter?.unregisterAdapterDataObserver(adapterDataObserver)

            val recyclerView: RecyclerView? = findViewById<RecyclerView>(R.id.chatRecyclerView)
            recyclerView?.removeOnLayoutChangeListener(layoutChangeListener)

            admobRewardedManager.removeRewardedListener(this)
            val serviceName = ComponentName(this, SMSPollingService::class.java)
            LauncherApp.servicesManager.unbindService(serviceName)
            smsPollingService = null
            super.onDestroy()

            findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard).hide()
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Fills the header for an opened thread: the title from the recipients, the address line or
     * new-number badge, the avatar, and the info and add-member actions. Group chats hide the
     * address and show the add button. Single chats show the formatted address when a contact name
     * exists, and the new-number badge otherwise.
     */
    private fun bindOpenedChat(openedChat: SMSThread) {
        val address = openedChat.address

        findViewById<FrameLayout>(R.id.chatRecipientContainer).visibility = View.GONE

        val contactName = openedChat.contactName
        val localAddress = if (!TextUtils.isEmpty(address)) {
            // formatNumber returns null when it cannot format the number for the device's country,
            // and then the raw address is kept.
            PhoneNumberUtils.formatNumber(address, Locale.getDefault().country) ?: address
        } else ""

        // The title is the recipient list's text with its brackets removed, so recipients printing
        // as A and B give "A, B". A null list leaves the title null.
        var chatRecipients = openedChat.chatRecipients?.toString()
            ?.replace("[", "")
            ?.replace("]", "")
        // 88880000 is the app's own thread, shown as "Messenger Home"
        if (chatRecipients == "88880000") {
            chatRecipients = "Messenger Home"
        }

        if (chatRecipients != null) {
            adapter?.setToolbarName(chatRecipients)
        }

        findViewById<View>(AppR.id.chatInfoContainer).visibility = View.VISIBLE

        findViewById<ConstraintLayout>(R.id.chatInfoContainer).setOnClickListener {
            Utils.trackEvent("sms_chat_info_clicked")
            FirebaseAnalytics.getInstance(this).logEvent("sms_chat_info_clicked", null)
            val bundle = Bundle()
            bundle.putParcelable("thread", openedChat)
            val recipientsFragment = ChatRecipientsFragment()
            recipientsFragment.arguments = bundle
            recipientsFragment.show(supportFragmentManager, "ChatRecipientsFragment")
        }

        findViewById<ImageView>(R.id.addContactBtn).setOnClickListener {
            Utils.trackEvent("sms_chat_add_contact_to_group_clicked")
            val intent = Intent(this, SMSChatActivity::class.java)
            intent.putParcelableArrayListExtra("recipients", openedChat.chatRecipients)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Restarts this activity with the current recipients under request code 241, then
            // leaves through finishActivity.
            startActivityForResult(intent, 241)
            finishActivity()
        }

        findViewById<TextView>(R.id.chatNameTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.chatAddressTextView).visibility = View.VISIBLE

        findViewById<TextView>(R.id.chatNoRecipientEmptyState).visibility = View.GONE
        findViewById<View>(AppR.id.favoriteContactsContainer).visibility = View.GONE

        findViewById<TextView>(R.id.chatNameTextView).text = chatRecipients

        // The cast relies on initializeBasicUI having added the gallery fragment under
        // GALLERY_FRAGMENT.
        val chatGalleryFragment = supportFragmentManager.findFragmentByTag(
            GALLERY_FRAGMENT
        ) as ChatGalleryFragment

        if (chatRecipients != null) {
            chatGalleryFragment.setupGalleryToolbar(chatRecipients)
        }

        val unknownDrawable: Drawable?
        if (isGroupChat) {
            findViewById<TextView>(R.id.chatAddressTextView).visibility = View.GONE
            findViewById<TextView>(R.id.chatNewNumberTv).visibility = View.GONE
            findViewById<ImageView>(R.id.addContactBtn).visibility = View.VISIBLE
            unknownDrawable = ContextCompat.getDrawable(this, AppR.drawable.bg_sms_group_chat)
        } else {
            unknownDrawable = ContextCompat.getDrawable(this, AppR.drawable.bg_sms_person_chat)
            if (contactName != null) {
                // Named threads show the formatted address, except the 88880000 thread, which
                // hides the address line.
                if (address == "88880000") {
                    findViewById<TextView>(R.id.chatAddressTextView).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.chatAddressTextView).text = localAddress
                    findViewById<TextView>(R.id.chatNewNumberTv).visibility = View.GONE
                }
            } else {
                findViewById<TextView>(R.id.chatAddressTextView).visibility = View.GONE
                findViewById<TextView>(R.id.chatNewNumberTv).text =
                    resources.getString(AppR.string.new_number)
                findViewById<TextView>(R.id.chatNewNumberTv).visibility = View.VISIBLE
                if (lastOpenedThread?.address == "88880000") {
                    findViewById<TextView>(R.id.chatNewNumberTv).visibility = View.GONE
                }
            }
        }

        val generator = ColorGenerator.MATERIAL
        var avatarDrawable: Drawable? = unknownDrawable
        // A contact name gives a letter avatar: its first character uppercased, on a colour picked
        // from the name, so the same name always gets the same colour; "sam" shows "S".
        if (contactName != null) {
            avatarDrawable = builder.build(
                contactName.substring(0, 1).uppercase(Locale.ROOT),
                generator.getColor(contactName)
            )
        } else {
            // mutate gives this drawable its own state, so tinting it with the address colour
            // leaves the shared placeholder unchanged.
            avatarDrawable = avatarDrawable!!.mutate()
            DrawableCompat.setTintMode(avatarDrawable, PorterDuff.Mode.MULTIPLY)
            DrawableCompat.setTint(avatarDrawable, generator.getColor(address ?: ""))
        }

        // The 88880000 thread shows an app launcher icon loaded from a resource uri. Other threads
        // load the contact photo, cropped to a circle, and fall back to the avatar above when the
        // photo is missing or fails.
        if (address == "88880000") {
            findViewById<ImageView>(R.id.chatImageView)
                .setImageURI(Uri.parse("android.resource://com.myhomescreen.sms/mipmap/ic_launcher"))
        } else {
            Glide.with(this).load(openedChat.contactPhotoUri).apply(
                RequestOptions()
                    .error(avatarDrawable)
                    .fallback(avatarDrawable)
                    .centerCrop()
                    .transform(CircleCrop())
            )
                .into(findViewById<ImageView>(R.id.chatImageView))
        }
    }

    /**
     * Shows or hides the attachment category card with a 300 ms slide. Hiding it also closes any
     * open panel, closes the emoji panel through onEmojiButtonClick(false, …), and brings the
     * toolbar back.
     */
    override fun onAttachmentButtonClick(view: View, visible: Boolean) {
        if (visible) {
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.VISIBLE

            animate(
                Techniques.SlideInUp,
                findViewById<CardView>(R.id.attachmentCategoryContainer),
                300L
            )

            // The category listeners are set again each time the card opens.
            setupAttachmentsContainerView()
        } else {
            animate(
                Techniques.SlideOutDown,
                findViewById<CardView>(R.id.attachmentCategoryContainer),
                300L
            )

            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.GONE
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
            onEmojiButtonClick(false, findViewById<ConstraintLayout>(R.id.reply_bar).height)
            findViewById<Toolbar>(R.id.chatToolbar).visibility = View.VISIBLE
        }
    }

    /**
     * The gallery and GIF panels hide the toolbar while open, and the contact panel keeps it. Each
     * tap logs attachments_item_view_opened with its origin.
     */
    private fun setupAttachmentsContainerView() {
        findViewById<LinearLayout>(R.id.ex_camera_view).setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.CAMERA.location)
            requestCameraPermission(this@SMSChatActivity)
        }

        findViewById<LinearLayout>(R.id.ex_bitmoji_view).setOnClickListener {
            Utils.trackEvent(
                "attachments_item_view_opened",
                ChatAttachmentsOrigin.BITMOJI.location
            )
            Snackbar.make(
                findViewById<ConstraintLayout>(R.id.reply_bar),
                "bitmojis coming soon!",
                Snackbar.LENGTH_SHORT
            ).show()
        }

        findViewById<LinearLayout>(R.id.ex_gallery_view).setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.GALLERY.location)
            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.VISIBLE
            findViewById<Toolbar>(R.id.chatToolbar).visibility = View.GONE
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
            onImageButtonClick()
        }

        findViewById<LinearLayout>(R.id.ex_gifs_view).setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.GIF.location)
            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.VISIBLE
            findViewById<Toolbar>(R.id.chatToolbar).visibility = View.GONE
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
            onCustomGIFButtonClick()
        }

        findViewById<LinearLayout>(R.id.ex_contact_view).setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.CONTACT.location)
            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.VISIBLE
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
            onContactButtonClick()
        }

        findViewById<LinearLayout>(R.id.ex_location_view).setOnClickListener {
            Utils.trackEvent(
                "attachments_item_view_opened",
                ChatAttachmentsOrigin.LOCATION.location
            )
            onLocationButtonClick()
        }
    }

    /**
     * Checks and requests the camera permission against the given activity. On a grant,
     * onRequestPermissionsResult calls this again, and the capture then starts.
     */
    private fun requestCameraPermission(activity: Activity?) {
        val hasPermission =
            ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED

        // Without permission this call only asks for it; the grant comes back here and opens the camera.
        if (!hasPermission) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST
            )
        } else {
            // Closes the attachment panel the same way the back handlers do, by clicking its
            // button.
            findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
            val image_path: String? = getCapturedImagePath()
            if (image_path != null) {

                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                // The FileProvider authority depends on which launcher build is running, and it
                // must match the provider declared for that build.
                val fileProvider = if (LauncherUtils.isMessengerHomeLauncher()) {
                    "com.myhomescreen.sms.fileprovider"

                } else {
                    "com.myhomescreen.messenger.home.emoji.lite.fileprovider"
                }

                // Stored before launch, so onActivityResult knows which file the camera filled.
                capturedImagePath = image_path
                try {
                    capturedImageUri =
                        FileProvider.getUriForFile(this, fileProvider, File(image_path))
                    // EXTRA_OUTPUT makes the camera write the full image to this uri.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri)
                    startActivityForResult(cameraIntent, CAMERA_REQUEST)
                } catch (e: Exception) {
                    Timber.d("Cannot capture!")
                    ToastCompat.makeText(this, "Cannot capture!", Toast.LENGTH_SHORT).show()
                    smsTrackingEventsHelper?.trackCrashEvent(
                        this::class.java.name,
                        e.stackTraceToString()
                    )
                }
            }
        }
    }

    /**
     * Opens or closes the emoji panel over chat_root and hides the attachment panels either way.
     * The first open adds a ChatEmojiContainerFragment sized from 1.5 times the reply bar, and
     * later opens show it sized from 1.9 times; a 100 px bar gives 150 and then 190. Closing hides
     * it and passes the raw height.
     */
    override fun onEmojiButtonClick(checked: Boolean, replyBarHeight: Int) {
        findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.GONE
        findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            AppR.anim.fragment_enter_from_bottom,
            AppR.anim.fragment_exit_to_bottom
        )
        val emojiContainerFragment: Fragment? =
            supportFragmentManager.findFragmentByTag(EMOJI_CONTAINER_FRAGMENT)

        if (checked) {
            if (emojiContainerFragment != null) {
                Timber.d("show emoji container fragment")
                if (emojiContainerFragment is ChatEmojiContainerFragment) {
                    // Stored only on this show path, for closeEmojiFragment and the contact panel
                    // margin.
                    this@SMSChatActivity.replyBarHeight = replyBarHeight
                    emojiContainerFragment.setEmojiIconClick(
                        checked, (replyBarHeight * 1.9).toInt()
                    )
                    fragmentTransaction.show(emojiContainerFragment)
                    fragmentTransaction.commitAllowingStateLoss()
                }
            } else {
                Timber.d("add emoji container fragment")
                val chatEmojiContainerFragment =
                    ChatEmojiContainerFragment(supportFragmentManager, this)
                chatEmojiContainerFragment.setChecked(checked)
                chatEmojiContainerFragment.setReplyBarHeight((replyBarHeight * 1.5).toInt())
                fragmentTransaction.add(
                    AppR.id.chat_root,
                    chatEmojiContainerFragment,
                    EMOJI_CONTAINER_FRAGMENT
                )
                fragmentTransaction.commitAllowingStateLoss()
            }
        } else {
            Timber.d("hide fragment")
            if (emojiContainerFragment is ChatEmojiContainerFragment) {
                emojiContainerFragment.setEmojiIconClick(checked, replyBarHeight)
                fragmentTransaction.hide(emojiContainerFragment)
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Focusing the reply field closes a visible emoji panel.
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
     * Tells the gallery fragment that an attachment was removed from the reply bar, so its
     * selection can follow.
     */
    override fun onAttachmentCleared(attachment: MmsAttachment) {
        val galleryFragment = supportFragmentManager.findFragmentByTag(GALLERY_FRAGMENT)

        if (galleryFragment is OnAttachmentListener) {
            Timber.d(attachment.fileName)
            galleryFragment.onAttachmentRemoved(attachment)
        }
    }

    /**
     * Hides the emoji panel with the slide animation, reports the icon state with the stored reply
     * bar height, and resets the reply fragment's emoji button. Nothing happens when the panel was
     * never added.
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
                val smsReplyFragment = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT) as SMSReplyFragment
                smsReplyFragment.closeEmojiButton()
            }
        }
    }

    /**
     * Closes the sticker keyboard and the other panels, then shows the GIF panel with a cleared
     * search, so only one panel container is visible at a time.
     */
    private fun onCustomGIFButtonClick() {
        findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard).hide()
        val chatGIFFragment = supportFragmentManager.findFragmentByTag(CUSTOM_GIF_FRAGMENT) as CustomGIFFragment
        chatGIFFragment.resetSearchView()
        findViewById<FrameLayout>(R.id.galleryContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.contactAttachmentContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.customGifContainer).visibility = View.VISIBLE
        animate(Techniques.SlideInUp, findViewById(R.id.customGifContainer), 300)
    }

    /**
     * Shows the gallery panel with an empty selection, so images picked earlier no longer show as
     * selected.
     */
    private fun onImageButtonClick() {
        findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard).hide()
        findViewById<FrameLayout>(R.id.customGifContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.contactAttachmentContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.galleryContainer).visibility = View.VISIBLE
        val chatGalleryFragment = supportFragmentManager.findFragmentByTag(GALLERY_FRAGMENT) as ChatGalleryFragment
        chatGalleryFragment.galleryAdapter.imageSelections.clear()
        chatGalleryFragment.galleryAdapter.notifyDataSetChanged()
        animate(Techniques.SlideInUp, findViewById(R.id.galleryContainer), 300)
    }

    /**
     * Plays a YoYo animation of the given technique on the view, with the duration in
     * milliseconds.
     */
    private fun animate(techniques: Techniques, view: View, duration: Long) {
        YoYo.with(techniques)
                .duration(duration)
                .playOn(view)
    }

    /**
     * Places the contact panel above the reply area. With attachments, the margin is the
     * attachment list height plus the reply bar height plus 20, so 120 + 80 + 20 = 220. With
     * attachments but either height unknown, it is 200. Without attachments, it is the stored
     * reply bar height plus 20.
     */
    private fun onContactButtonClick() {
        findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard).hide()
        findViewById<FrameLayout>(R.id.galleryContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.customGifContainer).visibility = View.GONE
        val replyFragment = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT) as SMSReplyFragment
        val fragment = supportFragmentManager.findFragmentByTag(CONTACT_ATTACHMENT_FRAGMENT) as ContactAttachmentFragment
        if (replyFragment.attachments.size > 0) {
            val attachmentRecyclerViewHeight = replyFragment.attachmentRecyclerView?.height
            if (attachmentRecyclerViewHeight != null && replyFragment.replyBarHeight != null) {
                fragment.setBottomMargin(attachmentRecyclerViewHeight + replyFragment.replyBarHeight!! + 20)
            } else {
                fragment.setBottomMargin(200)
            }
        } else {
            fragment.setBottomMargin(replyBarHeight + 20)
        }
        findViewById<FrameLayout>(R.id.contactAttachmentContainer).visibility = View.VISIBLE
        animate(Techniques.ZoomIn, findViewById(R.id.contactAttachmentContainer), 300)
    }

    /**
     * Closes the attachment panel and opens the system contact picker; the result returns under
     * CONTACT_REQUEST_CODE.
     */
    private fun chooseContact() {
        findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
        val contactPickerIntent = Intent(
                Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI
        )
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
     * Without fine location permission, only asks for it and returns null; the grant re-enters
     * onLocationButtonClick. With permission, returns the GPS provider's last known fix, which may
     * itself be null.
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

    /**
     * Turns a picked image into an attachment according to its origin; any other origin is
     * ignored.
     */
    override fun notifyGalleryItemClicked(uri: String, addSource: String) {
        Timber.d("notifyGalleryItemClicked")
        // Camera and system picker results arrive as file paths and are compressed in a runnable posted to the main
        // looper, so the work runs after the current message. The attachment is added only if
        // compression succeeds.
        if (addSource == ChatAttachmentsOrigin.CAMERA.location || addSource == ChatAttachmentsOrigin.SYSTEM_GALLERY.location) {
            Handler(Looper.getMainLooper()).post(Runnable {
                val compressedFile = FileUtils.getCompressedImageFile(this, Uri.fromFile(File(uri)))
                if (compressedFile != null) {
                    addAttachment(uri, "image/*", compressedFile, addSource)
                }
            })
        } else if (addSource == ChatAttachmentsOrigin.GALLERY.location) {
            val utility = FileUtility()
            // Gallery items arrive as content uris and are copied to a temp file before
            // compression; this path runs synchronously.
            val tempFile = utility.fileFromContentUri(this, Uri.parse(uri))
            val compressedFile =
                    FileUtils.getCompressedImageFile(this, Uri.fromFile(File(tempFile.absolutePath)))
            // Named by its gallery uri, which a deselect in the grid hands back.
            addAttachment(uri, "image/*", compressedFile, addSource)
        }
    }

    /**
     * Removes from the reply bar the attachment named by the deselected gallery uri; the cast
     * throws when no reply fragment exists.
     */
    override fun notifyGalleryItemDeselected(fileName: String) {
        val replyFragment = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT)
        (replyFragment as SMSReplyFragment).removeFileFromAttachments(fileName, ChatAttachmentsOrigin.GALLERY.location)
    }

    /**
     * Adds a tapped favourite to the recipient field, but only while the composer's recipient
     * fragment is present.
     */
    override fun notifyFavoriteClicked(contact: FavoriteContact) {
        val recipientFragment = supportFragmentManager.findFragmentByTag(RECIPIENT_FRAGMENT)
        if (recipientFragment is SMSRecipientFragment) {
            recipientFragment.addRecipient(Contact(contact.contactId.toString(), contact.contactName, contact.contactAddress, contact.contactPhotoUri))
        }
    }

    /**
     * Resolves who a send goes to. When the composer has recipients, their addresses look up the
     * thread if none is set yet, and those recipients are returned. Otherwise the current thread's
     * recipients are returned, even when that list is empty. With neither, a toast asks for a
     * recipient and null is returned.
     */
    override fun onSendClick(): List<Recipient>? {
        // Cleared so that a later showChat commit does not attach the shared file a second time.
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
                if (chatViewModel.currentThread == null) {
                    // Once the thread is looked up, setCurrentThreadAddresses publishes its
                    // addresses and the keyboard closes.
                    val currentThread = smsInboxData.getThreadByAddresses(recipientAddresses)
                    chatViewModel.currentThread = currentThread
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
        val currentThread = chatViewModel.currentThread
        if (currentThread != null) {
            val recipients = ArrayList<Recipient>()

            val threadRecipients = currentThread.chatRecipients
            if (threadRecipients != null) {
                // SMS recipients contribute their address and contact recipients their contact
                // address; any other recipient type is skipped.
                for (recipient in threadRecipients) {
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

    /**
     * Logs message_sent_day_one once, only when day-one tracking is on and the flag is still
     * unset, and then sets the flag.
     */
    private fun trackDayOneMessageSend() {
        val settingsItemPresenter = SettingsItemPresenter.getInstance(this)
        if (TrackingRetention.isDayOneTracked(this) == true && !settingsItemPresenter.isDayOneMessageSent) {
            FirebaseAnalytics.getInstance(this).logEvent("message_sent_day_one", null)
            settingsItemPresenter.isDayOneMessageSent = true
        }
    }

    /**
     * Hides the soft keyboard for the focused view; with no focus, a throwaway view stands in for
     * it.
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
     * Raises each loaded contact's smart rank by 1.
     */
    override fun onContactsLoaded(list: List<SMSContact?>?) {
        super.onContactsLoaded(list)
        Timber.d("onContactsLoaded")
        list?.forEach {
            contactPresenter.increaseSmartRank(it, 1)
        }
    }

    /**
     * Queues outgoing messages in the view model; SentReceiver later takes the first of
     * sendingMessages when a sent broadcast arrives.
     */
    override fun onSending(messages: List<Message>) {
        Timber.d("onSending")
        chatViewModel.onSendingMessages(messages)
    }

    /**
     * While this app is the default SMS app, registers the sent receiver for the SMS_SENT and
     * MMS_SENT actions and the MMS receiver for MMS_RECEIVED. Both are not exported, so only the
     * app's own broadcasts reach them. Otherwise the chat is left for the inbox.
     */
    override fun onStart() {
        super.onStart()
        if (isDefaultMessagingApp()) {
            val sentFilter = IntentFilter()
            sentFilter.addAction("com.myhomescreen.messenger.home.emoji.lite.action.MMS_SENT")
            sentFilter.addAction("com.myhomescreen.messenger.home.emoji.lite.action.SMS_SENT")
            val receivedFilter = IntentFilter()
            receivedFilter.addAction("com.myhomescreen.messenger.home.emoji.lite.action.MMS_RECEIVED")
            ContextCompat.registerReceiver(this, sentReceiver, sentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, mmsReceiver, receivedFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            finishActivity()
        }
    }

    /**
     * Reapplies the theme background, rebinds rows, refreshes contacts and republishes the thread
     * addresses that onPause cleared. The chat is left when the app is no longer the default SMS
     * app, and SMS permissions are requested when any is missing.
     */
    override fun onResume() {
        try {
            // An exception from super.onResume is printed and swallowed, so the refresh below
            // still runs.
            super.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("onResume")
        CustomThemeUtility(this)
        setupBackground()
        adapter?.notifyDataSetChanged()
        chatViewModel.refreshContacts()
        setCurrentThreadAddresses()
        if (isDefaultMessagingApp()) {
            contactPresenter.view = this
        } else {
            finishActivity()
        }
        if (!hasSmsPermissions()) {
            requestPermissions()
        }
        // Intent recipients are re-added to the composer on every resume while it exists, and the
        // title becomes "Edit Recipients"; without them the title is the new-conversation string.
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

    /**
     * True only when the system's default SMS package is this app's package.
     */
    private fun isDefaultMessagingApp(): Boolean {
        val defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this)

        return defaultSmsApp == packageName
    }

    private fun hasSmsPermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, *SMS_CHAT_PERMS)
    }

    private fun requestPermissions() {
        // Asks for the whole SMS set with request code 202; the result lands in the final branch
        // of onRequestPermissionsResult.
        EasyPermissions.requestPermissions(this,
                "Please grant access to read SMS messages and contacts in order to continue",
                202, *SMS_CHAT_PERMS)
    }

    /**
     * Detaches the presenter's view and empties currentThreadAddresses before super, so the list
     * is empty while the chat is not in front.
     */
    override fun onPause() {
        contactPresenter.view = null
        resetCurrentThreadAddresses()

        super.onPause()
    }

    /**
     * While a reply fragment exists, the no-recipient text and the favourites show only when the
     * recipient list is null or empty.
     */
    override fun onRecipientsChanged(recipients: List<Recipient>?) {
        Timber.d("onRecipientsChanged")
        var hasRecipients = false
        if (recipients != null) {
            if (recipients.isNotEmpty()) {
                hasRecipients = true
            }
        }
        if (supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT) != null) {
            findViewById<TextView>(R.id.chatNoRecipientEmptyState).visibility = if (hasRecipients) View.GONE else View.VISIBLE
            findViewById<FrameLayout>(R.id.favoriteContactsContainer).visibility = if (hasRecipients) View.GONE else View.VISIBLE
        }
    }

    /**
     * Keeps a non-null field for the keyboard-hide reset, then focuses it and toggles the keyboard
     * only when it is not already shown; toggling while it is shown would close it.
     */
    override fun callKeyboardAndFocus(autoCompleteTextView: ContactsAutoCompleteTextView?) {
        if (autoCompleteTextView != null) {
            this.autoCompleteTextView = autoCompleteTextView
        }

        if (!softShowFlag) { //show keyboard
            autoCompleteTextView?.requestFocus()
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onSmsReceived() {
        Timber.d("Message Received")
        // Callback from the polling service: the view model reloads so the new message appears.
        chatViewModel.onNewMessageReceived()
    }

    /**
     * Shows a delivery failure toast and reports the rejection to the view model.
     */
    override fun onSmsRejected() {
        Timber.d("Message Rejected")
        ToastCompat.makeText(this, "Your Message couldn't be delivered", Toast.LENGTH_SHORT).show()
        chatViewModel.onNewMessageRejectedByFramework()
    }

    /**
     * Closes the message settings panel and restores the toolbar options.
     */
    override fun onCloseSettingsClicked() {
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE
        showChatOptions(true)
    }

    /**
     * Copies only text SMS bodies. Any other message type, or no long-pressed message, gets a
     * refusal toast, and the panel still closes.
     */
    override fun onCopyMsgClicked() {
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE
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

    /**
     * Deletes the long-pressed message through the adapter, then refreshes the view model; with no
     * such message only the refresh runs.
     */
    override fun onDeleteMsgClicked() {
        showChatOptions(true)
        message?.let { adapter?.deleteMsg(it) }
        chatViewModel.refresh()
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.GONE
    }

    /**
     * Stores the message for copy and delete, then opens the settings panel with the toolbar
     * options hidden.
     */
    override fun onLongPressedMsg(message: Message?) {
        showChatOptions(false)
        findViewById<FrameLayout>(R.id.chatSettingsContainer).visibility = View.VISIBLE
        this.message = message
        Timber.d("Selected message with address: %s", message?.address)
    }

    /**
     * Previews a theme picked from the list without saving it; tempThemeValue holds it until the
     * confirm button writes it.
     */
    override fun onThemeChoseClick(value: String) {
        try {
            findViewById<Button>(R.id.chatViewThemeSet).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.chatMenu).visibility = View.INVISIBLE
            setChatTheme(value)
            tempThemeValue = value
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                    e.stackTraceToString())
        }
    }

    /**
     * Completes a block after the rewarded video shown from the paywall. The API 24 check matches
     * where contactBlockingDao is created, so handleBlockClick never reaches an unset lateinit.
     */
    override fun onRewardVideoFinished() {
        admobRewardedManager.removeRewardedListener(this)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return

        chatViewModel.currentThread?.let { handleBlockClick(it) }
    }

    override fun onRewardVideoLoaded() {}

    /**
     * The options row shows only when asked, for a one-to-one thread on API 24 and up that is not
     * the 88880000 thread; every other case hides it.
     */
    private fun showChatOptions(show: Boolean) {
        if (show) {
            if (isGroupChat) findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility = View.GONE
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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

    /**
     * Publishes the open thread's addresses: its own address when set, such as ["5550100"],
     * otherwise the non-null addresses of its recipients in order. With no thread the list is
     * empty, and a new list replaces the old one instead of being changed in place.
     */
    private fun setCurrentThreadAddresses() {
        val addressesList = ArrayList<String>()
        if (chatViewModel.currentThread != null) {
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
                    settingsItemPresenter.setDefaultLauncherPromptShown(true)
                }
            })
            val ft = supportFragmentManager.beginTransaction()
            ft.add(dialog, "DefaultDialog")
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                    e.stackTraceToString())
        }
    }

    /**
     * True as soon as any recipient is a saved contact; false for a null thread or for null
     * recipients.
     */
    private fun isContactThread(thread: SMSThread?): Boolean {
        if (thread != null) {
            if (thread.chatRecipients != null) {
                for (smsRecipientEntity in thread.chatRecipients!!) {
                    if (smsRecipientEntity is ChatRecipient.RecipientContact) return true
                }
            }
        }
        return false
    }

    override fun gifBackPress() {
        // Back from the GIF panel closes it by clicking the attachment button.
        findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
    }


    /**
     * Shows the default-launcher steps, then asks for this app to be preferred, tagged with the
     * notification source.
     */
    fun showSystemDefault() {
        DefaultLauncher.showDefaultSteps(applicationContext)
        DefaultLauncher.makePrefered(this, "notification");
    }

    override fun onGalleryBackPress() {
        findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
    }

    /**
     * On API 23 and up, a denied storage permission is requested with STO_PERMISSION_CODE, and the
     * picker opens from onRequestPermissionsResult on a grant; otherwise the picker opens
     * directly.
     */
    override fun pickImageFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //permission was not enabled
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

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

    /**
     * Opens the system image picker, whose result returns under IMAGE_PICK_CODE; a missing handler
     * is only printed.
     */
    private fun pickImage() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            startActivityForResult(intent, IMAGE_PICK_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Names the file after the current millisecond under the app's pictures directory; returns
     * null only when building the path throws.
     */
    private fun getCapturedImagePath(): String? {
        try {
            val fileName = "${System.currentTimeMillis()}.jpg"
            val externalFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName)

            return externalFile.absolutePath
        } catch (e: Exception) {
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                    e.stackTraceToString())
        }

        return null
    }

    override fun notifyGifClicked(gif: CustomGIF) { attachGif(gif) }

    /**
     * While the attachment category card is visible, a touch outside its on-screen bounds closes
     * the card and is consumed, so it never reaches the views beneath. With the card spanning y
     * 1500 to 1900, a touch at y 900 closes it. All other touches dispatch normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val outRect = Rect()
        findViewById<CardView>(R.id.attachmentCategoryContainer).getGlobalVisibleRect(outRect)

        if (findViewById<CardView>(R.id.attachmentCategoryContainer).visibility == View.VISIBLE)
            if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
                return true
            }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Names the vCard after the current millisecond under the app's documents directory; returns
     * null only when building the path throws.
     */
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
        // The stored value is compared with R.id.vcfTypeContact when the picker returns, so it
        // must be the chosen option's id for the card path to run.
        selectedContactOption = position

        chooseContact()
    }

    /**
     * Closes the attachment panel only while the contact menu layout is on screen; the cast throws
     * when the contact fragment was never added.
     */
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
     * Handles the app's SMS_SENT and MMS_SENT broadcasts using this broadcast's result code and
     * the first queued outgoing message. A successful composer send, with no thread yet, goes to
     * onNewMessageSentFromComposer and returns. A failure with no thread empties the queue. Every
     * other case reaches onNewMessageSentFromChat with the message read before any clearing.
     */
    private inner class SentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("onReceive")

            val resultCode = resultCode
            val thread = chatViewModel.currentThread
            val sentMessage = chatViewModel.sendingMessages.firstOrNull()
            val params = mutableMapOf<String, String>()
            // The result code is tracked as text for both outcomes.
            params["result_code"] = resultCode.toString()

            when {
                resultCode != Activity.RESULT_OK -> {
                    //Message was not sent
                    Timber.e("Sending Message failed with result code %d", resultCode)
                    Utils.trackEvent("mh_msg_status", "failed", params, false)
                    if (thread == null) chatViewModel.sendingMessages = arrayListOf()
                }
                else -> {
                    // Message was sent with result
                    Timber.d("Message was sent successfully result code is: %s", resultCode)
                    Utils.trackEvent("mh_msg_status", "success", params, false)
                    if (thread == null) {
                        sentMessage?.let { chatViewModel.onNewMessageSentFromComposer(it) }
                        return
                    }
                }
            }

            sentMessage?.let { chatViewModel.onNewMessageSentFromChat(it) }
        }
    }
}
