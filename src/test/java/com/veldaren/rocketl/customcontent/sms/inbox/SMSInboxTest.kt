/*
 * Runs the launcher's inbox page end to end under Robolectric. Setup fills the SMS content
 * provider through contentResolver inserts, makes the app the default SMS app and grants the SMS
 * and contacts permissions. Each test starts MainLauncher through open(), which turns off row
 * animations and calls settle(). settle() idles the main looper and lays out the window at 480×800
 * several times, because list diffs finish on another thread. Assertions read rows back as
 * "sender: snippet" strings and check started activities, dialogs, notifications and logs, and
 * closeChats destroys the chats a test built.
 */
package com.veldaren.rocketl.customcontent.sms.inbox

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony.Sms
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.android.vending.billing.BillingService
import com.google.android.material.navigation.NavigationView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.HostStores
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.ads.LocalAdServer
import com.veldaren.rocketl.ads.waitFor
import com.veldaren.rocketl.customcontent.sms.FavContactWidget
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingActivity
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingDao
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeActivity
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.settings.AppSettingsActivity
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsPermissionGuidelineActivity
import com.veldaren.rocketl.customcontent.sms.widget.ContactsAdapter
import com.veldaren.rocketl.iap.DiscountActivity
import com.veldaren.rocketl.iap.IAPOrigin
import com.veldaren.rocketl.iap.IapActivity
import com.veldaren.rocketl.iap.walkthrough.IapPremiumFragment
import com.veldaren.rocketl.settings.SettingsItemPresenter
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowTelephony

/** The inbox page of MainLauncher over the phone's SMS store, with this app as the default SMS app. */
@RunWith(RobolectricTestRunner::class)
class SMSInboxTest {
    /**
     * The one Robolectric application, used by setup and by the tests for provider inserts,
     * preferences, permissions and shadows.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These three are set by open(); a test that reads them before calling open() gets an
     * UninitializedPropertyAccessException.
     */
    private lateinit var launcher: MainLauncher
    private lateinit var controller: ActivityController<MainLauncher>
    /**
     * The inbox list, found in the launcher's layout as R.id.rv.
     */
    private lateinit var rv: RecyclerView
    /**
     * Counts the messages stored so far. Each store() increments it before use, so the two setup
     * messages are dated one and two minutes ahead.
     */
    private var stored = 0
    /** The chats a test opened, closed after it: a load that ends late must not lay out a chat while the next test starts. */
    private val chats = mutableListOf<ActivityController<SMSChatActivity>>()

    /**
     * Runs pause, stop and destroy on every chat controller the test added to chats.
     */
    @After
    fun closeChats() = chats.forEach { it.pause().stop().destroy() }

    /**
     * The order of steps matters. The singletons are reset before
     * SettingsItemPresenter.getInstance is called again on the init-flag line, and every
     * preference is written before any test opens the launcher.
     */
    @Before
    fun phone() {
        // Disk-IO tasks run inline on the calling thread, and main-thread posts go to the
        // Robolectric main looper, so idling that looper runs them. isMainThread compares the
        // current looper with the main one.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
            override fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
        })
        HostStores.install()
        // The experiments and settings are read from this test's app, not one an earlier test left behind.
        for (type in listOf(com.veldaren.rocketl.LauncherAppState::class.java, com.veldaren.rocketl.settings.SettingsItemPresenter::class.java))
            // Reflection sets each class's static instance field to null, so the next access
            // cannot hand back the object built for an earlier test's application.
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The library's AndroidViewModelFactory singleton keeps the application it was first
        // created with, so it is cleared the same way.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        for (type in listOf(com.veldaren.rocketl.customcontent.sms.SMSPollingService::class.java, com.veldaren.rocketl.customcontent.sms.MmsObserverService::class.java)) {
            val intent = Intent(app, type)
            // A bind to either service is answered with the binder of a service set up through
            // Robolectric, so the app's bindService calls can connect.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, Robolectric.setupService(type).onBind(intent))
        }
        // With this package as the default SMS app, the inbox loads rows instead of its setup
        // panel; the role test switches it to another package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
        // one ad row on top; the welcome messages already stored; badges on the messenger icon
        app.getSharedPreferences("experiments", 0).edit().putString("inbox_multiple_ads", "off").putString("icon_badges", "on").commit()
        // Wipes the default preferences so settings written by an earlier test do not carry over.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        // theFirstOpenShowsTheWelcomeConversationUnreadUntilOpened clears this flag again to
        // exercise the first-open path.
        com.veldaren.rocketl.settings.SettingsItemPresenter.getInstance(app).messengerHomeInitFlag = true
        // One read and one unread thread. The unread one is stored second and so dated later,
        // which puts it first in the list and makes it the only unread conversation.
        store("+15550001", "Lunch tomorrow?", read = 1)
        store("+15550002", "Call me back", read = 0)
    }

    /**
     * Inserts one inbox SMS dated now plus stored × 60 000 ms, counted after the increment. The
     * third call lands three minutes ahead, so it outranks earlier messages in newest-first order.
     */
    private fun store(from: String, body: String, read: Int) {
        app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put(Sms.ADDRESS, from); put(Sms.BODY, body); put(Sms.READ, read); put(Sms.DATE, System.currentTimeMillis() + ++stored * 60_000)
        })
    }

    /**
     * The action defaults to the inbox action, while ACTION_MAIN starts on home. setup() runs
     * create, start and resume, and visible() attaches the window so that layout reaches the
     * views.
     */
    private fun open(action: String = MainLauncher.ACTION_VIEW_SMS) {
        controller = Robolectric.buildActivity(MainLauncher::class.java, Intent(app, MainLauncher::class.java).setAction(action)).setup().visible()
        launcher = controller.get()
        rv = launcher.findViewById(R.id.rv)
        // Rows leave at once: no removal animation keeps them on screen.
        rv.itemAnimator = null
        settle()
    }

    /** The list's diffs run on a background thread: give them time, even on a busy machine. */
    private fun settle() {
        // Twelve rounds of idling plus a 50 ms sleep give the background diffs about 600 ms to
        // post their results. Each round measures and lays out the decor view at exactly 480×800
        // so the RecyclerView creates and binds its child rows.
        repeat(12) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            val root = launcher.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 480, 800)
        }
    }

    /** The rows shown, below the ad row: sender and snippet. */
    private fun rowViews() = (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.sender) != null }

    /**
     * Only children that are laid out count, so rows beyond the 800 px window are left out of the
     * list.
     */
    private fun rows() = rowViews().map {
        it.findViewById<TextView>(R.id.sender).text.toString() + ": " + it.findViewById<TextView>(R.id.snippet).text
    }

    @Test
    fun theInboxListsTheConversationsNewestFirstAndCountsTheUnread() {
        open()
        assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.sms_inbox).visibility)
        // Sorted by date, the message stored second (+2 min) comes before the one stored first (+1
        // min).
        assertEquals(listOf("+15550002: Call me back", "+15550001: Lunch tomorrow?"), rows())
        assertEquals(View.VISIBLE, rowViews()[0].findViewById<View>(R.id.notification).visibility)
        assertEquals(View.INVISIBLE, rowViews()[1].findViewById<View>(R.id.notification).visibility)
        // The one unread conversation shows in parentheses after the icon label.
        assertEquals("Messages (1)", launcher.findViewById<TextView>(R.id.launcher_sms_icon).text.toString())

        // a new SMS comes in and the list reloads
        store("+15550003", "New here", read = 0)
        // The insert bypasses any receiver, so the test calls onSmsReceived itself to make the
        // inbox reload.
        launcher.findViewById<SMSInboxView>(R.id.sms_inbox).onSmsReceived()
        settle()
        assertEquals("+15550003: New here", rows()[0])

        // the view taken off the window and put back: a delivered SMS still reloads the list
        val inbox = launcher.findViewById<SMSInboxView>(R.id.sms_inbox)
        (inbox.parent as ViewGroup).apply { val at = indexOfChild(inbox); removeView(inbox); addView(inbox, at) }
        // Invalidating and settling gives the re-attached view a layout pass before the next
        // message arrives.
        inbox.invalidate()
        settle()
        // This message arrives through HostStores.deliver with no direct call on the view, so the
        // reload has to come from the inbox itself.
        HostStores.deliver("+15550004", "Back again")
        settle()
        // Only membership is checked, not position.
        assertTrue("+15550004: Back again" in rows())

        // a search keeps the conversations whose contact or messages hold the text
        launcher.findViewById<EditText>(R.id.inboxSearch).setText("LUNCH")
        Thread.sleep(300) // the search checks the wall clock for a pause in typing
        // idleFor moves the looper clock one second ahead so that the delayed search callbacks
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle()
        // The upper-case query still matches "Lunch tomorrow?", so the match ignores case, and the
        // other thread drops out.
        assertEquals(listOf("+15550001: Lunch tomorrow?"), rows())
    }

    @Test
    fun homeOpensTheInboxFromTheMessengerIcon() {
        open(Intent.ACTION_MAIN)
        // Opened with ACTION_MAIN, the launcher shows home and keeps the inbox gone.
        assertEquals(View.GONE, launcher.findViewById<View>(R.id.sms_inbox).visibility)
        launcher.findViewById<View>(R.id.launcher_sms_icon).performClick()
        val icon = shadowOf(launcher).nextStartedActivity
        // The icon's intent is built into DummySmsIconActivity, which must in turn start an intent
        // carrying the inbox action, so the test checks that second hop.
        assertEquals(MainLauncher.ACTION_VIEW_SMS, Robolectric.buildActivity(com.veldaren.rocketl.customcontent.sms.DummySmsIconActivity::class.java, icon).setup().let { shadowOf(it.get()).nextStartedActivity.action })
    }

    @Test
    fun aConversationAndTheComposerOpenTheChat() {
        // Test group "outside_chat": the inbox's interstitial shows on the way back from a chat.
        com.veldaren.rocketl.settings.SettingsItemPresenter.getInstance(app).inboxAdMobInterstitialTest = 1
        open()
        rowViews()[0].performClick()
        val chat = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(SMSChatActivity::class.java.name, chat.intent.component!!.className)
        // The chat is started for a result with request code 241, and its thread extra carries the
        // tapped row's address.
        assertEquals(241, chat.requestCode)
        assertEquals("+15550002", chat.intent.getParcelableExtra<SMSThread>("thread")!!.address)
        // The chat is built from the launcher's intent and closed with back. Its result and intent
        // are then fed to the launcher as the chat's return.
        val opened = shadowOf(Robolectric.buildActivity(SMSChatActivity::class.java, chat.intent).also { chats += it }.setup().get().apply { onBackPressed() })
        shadowOf(launcher).receiveResult(chat.intent, opened.resultCode, opened.resultIntent)
        // The interstitial shows as an alert dialog whose message is the inbox interstitial unit
        // id string.
        assertEquals(app.getString(R.string.admob_inbox_interstitial_unit_id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The floating button also starts a chat for a result.
        launcher.findViewById<View>(R.id.smsview_fab).performClick()
        assertEquals(SMSChatActivity::class.java.name, shadowOf(launcher).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun anUnreadConversationReadInTheChatShowsReadBackInTheInbox() {
        open()
        rowViews()[0].performClick()
        val chat = Robolectric.buildActivity(SMSChatActivity::class.java, shadowOf(launcher).nextStartedActivityForResult.intent).also { chats += it }.setup().get()
        // chatBack starts an intent, read here from the chat's shadow. That intent reaches the
        // paused launcher through newIntent, and the launcher is then resumed.
        chat.findViewById<View>(R.id.chatBack).performClick()
        controller.pause().newIntent(shadowOf(chat).nextStartedActivity).resume()
        settle()
        // Reading the thread clears its dot, and the icon label loses its count.
        assertEquals(View.INVISIBLE, rowViews()[0].findViewById<View>(R.id.notification).visibility)
        assertEquals("Messages", launcher.findViewById<TextView>(R.id.launcher_sms_icon).text.toString())
    }

    @Test
    fun selectedConversationsArePinnedSleptAndDeleted() {
        open()
        // A long press selects the older, read row, and the toolbar title shows the count of
        // selected threads.
        rowViews()[1].performLongClick()
        settle()
        assertEquals("1", launcher.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.iv_sms_toolbar_sleep).visibility)
        // Pinning lifts the older thread above the newer one, overriding date order.
        launcher.findViewById<View>(R.id.iv_sms_toolbar_pin).performClick()
        settle()
        assertEquals("+15550001: Lunch tomorrow?", rows()[0])

        rowViews()[0].performLongClick()
        settle()
        // Sleeping needs a confirm in a dialog; afterwards the pinned row keeps the top and shows
        // its sleep marker.
        launcher.findViewById<View>(R.id.iv_sms_toolbar_sleep).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_sleep_sms_thread).performClick()
        settle()
        assertEquals(View.VISIBLE, rowViews()[0].findViewById<View>(R.id.inbox_item_sleep).visibility)

        rowViews()[1].performLongClick()
        settle()
        // Trash also asks for confirmation. The looper clock then moves 1.6 s ahead so that
        // delayed work runs before the check.
        launcher.findViewById<View>(R.id.iv_sms_toolbar_trash).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_delete_sms_thread).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        settle()
        assertEquals(listOf("+15550001: Lunch tomorrow?"), rows())
        // The deletion reaches the SMS provider: no message from the newer thread's address
        // remains.
        assertTrue(app.contentResolver.query(Sms.CONTENT_URI, null, "address = ?", arrayOf("+15550002"), null)!!.use { it.count == 0 })
    }

    @Test
    fun withoutTheSmsRoleTheSetupAsksForItThenForThePermissionsAndLoads() {
        // Another package holds the SMS role and every requested permission is denied, so the
        // inbox shows its setup panel instead of rows.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging")
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
        open()
        val setup = launcher.findViewById<View>(R.id.sms_no_started_new)
        assertEquals(View.VISIBLE, setup.visibility)
        launcher.findViewById<View>(R.id.sms_start_new).performClick()
        val shadow = shadowOf(launcher)
        assertEquals(SmsPermissionGuidelineActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        // The user makes this app the SMS app, then grants the permissions asked for.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        // Delivers RESULT_OK for request code 14278 straight to the launcher, as if the role
        // request had been accepted.
        shadow.callOnActivityResult(14278, Activity.RESULT_OK, null)
        val asked = shadow.lastRequestedPermission
        // The launcher then asks for permissions with request code 202.
        assertEquals(202, asked.requestCode)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An IntArray starts filled with zeros, and zero equals PERMISSION_GRANTED, so every asked
        // permission is reported as granted.
        launcher.onRequestPermissionsResult(202, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        settle()
        assertEquals(View.GONE, setup.visibility)
        assertEquals(listOf("+15550002: Call me back", "+15550001: Lunch tomorrow?"), rows())
    }

    @Test
    fun theDrawerOpensCustomizeAndSettingsAndOffersPremiumForBlockedContacts() {
        open()
        val menu = launcher.findViewById<NavigationView>(R.id.messenger_nv).menu
        val shadow = shadowOf(launcher)
        menu.performIdentifierAction(R.id.nav_sms_customize, 0)
        assertEquals(CustomizeThemeActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.nav_sms_settings, 0)
        val settings = shadow.nextStartedActivity
        assertEquals(AppSettingsActivity::class.java.name, settings.component!!.className)
        // It shows the app's settings list: news, search engine, launcher animation.
        val list = Robolectric.buildActivity(AppSettingsActivity::class.java, settings).setup().get().findViewById<RecyclerView>(R.id.recyclerView_settings_launcher_main)
        // The settings list fills after setup, so the looper is idled before counting its items.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, list.adapter!!.itemCount)
        // Not bought: the blocked contacts screen stays closed and the offer shows instead.
        menu.performIdentifierAction(R.id.nav_sms_blocked, 0)
        settle()
        // No activity starts at all: nextStartedActivity returns null.
        assertEquals(null, shadow.nextStartedActivity)
        assertTrue(launcher.supportFragmentManager.findFragmentByTag("Iap") != null)
    }

    @Test
    fun theCrownOpensThePremiumOfferWhichUnlocksOnlyWhenPaid() {
        open()
        launcher.findViewById<View>(R.id.toolbar_go_premium).performClick()
        val offer = Robolectric.buildActivity(IapActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // The offer activity is built from the intent the crown started, and its fragment records
        // the toolbar as origin.
        assertEquals(IAPOrigin.INBOX_TOOLBAR, (offer.supportFragmentManager.findFragmentById(R.id.iapLayout) as IapPremiumFragment).origin)
        assertEquals(2, offer.findViewById<android.widget.LinearLayout>(R.id.iapOffers).childCount)
        val presenter = SettingsItemPresenter.getInstance(app)
        // Showing the offer marks the prompt as shown in the presenter.
        assertTrue(presenter.hasShownIapPrompt())
        // With payment returning false, the purchase fails, shows the status text and keeps the
        // offer open.
        offer.findViewById<View>(R.id.iapBuyBtn).performClick()
        assertEquals("The purchase was not completed.", offer.findViewById<TextView>(R.id.iapStatus).text.toString())
        assertTrue(!presenter.isIapPurchased && !offer.isFinishing)

        // Payment succeeds only around the second click. The finally block restores failing
        // payments for later tests even if the click throws.
        BillingService.payment = { true }
        try {
            offer.findViewById<View>(R.id.iapBuyBtn).performClick()
        } finally {
            BillingService.payment = { false }
        }
        assertTrue(presenter.isIapPurchased && offer.isFinishing)
        // Once purchased, the blocked-contacts item opens its screen directly instead of the
        // offer.
        launcher.findViewById<NavigationView>(R.id.messenger_nv).menu.performIdentifierAction(R.id.nav_sms_blocked, 0)
        assertEquals(ContactBlockingActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun closingThePremiumOfferOfTheDrawerOpensTheDiscountOffer() {
        open()
        // The premium item shows the offer as a dialog. Closing it starts DiscountActivity with
        // the menu origin's name in event_source.
        launcher.findViewById<NavigationView>(R.id.messenger_nv).menu.performIdentifierAction(R.id.nav_sms_premium, 0)
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iapCloseBtn).performClick()
        val discount = shadowOf(launcher).nextStartedActivity
        assertEquals(DiscountActivity::class.java.name, discount.component!!.className)
        assertEquals(IAPOrigin.INBOX_MENU.name, discount.getStringExtra("event_source"))
    }

    @Test
    fun blockedContactsBlocksAndDeletesTheSelectedThreadAfterTheRewardedAd() {
        // Pages of earlier tests may still listen for a reward.
        (AdmobRewardedManager::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(AdmobRewardedManager.get()) as MutableSet<*>).clear()
        open()
        // Selects the older, read thread before the blocked item is chosen without a purchase.
        rowViews()[1].performLongClick()
        settle()
        launcher.findViewById<NavigationView>(R.id.messenger_nv).menu.performIdentifierAction(R.id.nav_sms_blocked, 0)
        settle()
        // Closing the offer without buying leads on to the rewarded ad, shown as a dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iapCloseBtn).performClick()
        settle()
        ShadowDialog.getLatestDialog().dismiss() // the rewarded ad, watched to its end
        // Moves the looper clock 1.6 s ahead so the delayed removal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        settle()
        assertEquals(listOf("+15550002: Call me back"), rows())
        // The selected thread leaves the list, and the DAO's list for argument 0 holds only its
        // address.
        assertEquals(listOf("+15550001"), ContactBlockingDao(app).queryBlockedContacts(0).toList())
    }

    @Test
    fun aSleepingConversationKeepsItsNewMessagesUnnotified() {
        open()
        // The newest, unread thread is the one put to sleep.
        rowViews()[0].performLongClick()
        settle()
        launcher.findViewById<View>(R.id.iv_sms_toolbar_sleep).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_sleep_sms_thread).performClick()
        // One message goes to the sleeping thread and one to the awake thread; three seconds of
        // looper time let the notifications post.
        HostStores.deliver("+15550002", "Still asleep?")
        HostStores.deliver("+15550001", "Lunch at one")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Group summaries are filtered out so only per-conversation notifications count, and their
        // titles are the senders.
        val notified = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(listOf("+15550001"), notified)
        // The slept thread's message is still stored, exactly once.
        assertEquals(1, app.contentResolver.query(Sms.Inbox.CONTENT_URI, null, "body = ?", arrayOf("Still asleep?"), null)!!.use { it.count })
    }

    @Test
    fun theFirstOpenShowsTheWelcomeConversationUnreadUntilOpened() {
        SettingsItemPresenter.getInstance(app).messengerHomeInitFlag = false
        // readStateOfMessengerHome is a top-level variable of this package. With it and the init
        // flag cleared, the welcome conversation appears unread.
        readStateOfMessengerHome = false
        open()
        // A lambda, so each check looks the row up again after rebinding instead of holding an old
        // view.
        val welcome = { rowViews().single { it.findViewById<TextView>(R.id.sender).text.toString() == "Messenger Home" } }
        assertEquals(app.getString(R.string.chat_customization_message), welcome().findViewById<TextView>(R.id.snippet).text.toString())
        assertEquals(View.VISIBLE, welcome().findViewById<View>(R.id.notification).visibility)
        welcome().performClick()
        // The welcome thread opens the chat with its own fixed address.
        assertEquals("88880000", shadowOf(launcher).nextStartedActivityForResult.intent.getParcelableExtra<SMSThread>("thread")!!.address)
        // No chat runs here, so a reload is forced, and the read state set by the tap must survive
        // it.
        launcher.findViewById<SMSInboxView>(R.id.sms_inbox).onSmsReceived()
        settle()
        assertEquals(View.INVISIBLE, welcome().findViewById<View>(R.id.notification).visibility)
    }

    @Test
    fun theComposerOffersTheFavouritesAndTheContacts() {
        // Ana is stored with the number of the first stored sender. The returned Uri is later
        // handed back as the picked contact.
        val ana = app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply { put("display_name", "Ana"); put("number", "+15550001") })
        // A fresh empty map, so no favourite left by an earlier test fills a slot.
        FavContactWidget.contactMap = HashMap()
        open()
        launcher.findViewById<View>(R.id.smsview_fab).performClick()
        val chat = Robolectric.buildActivity(SMSChatActivity::class.java, shadowOf(launcher).nextStartedActivityForResult.intent).also { chats += it }.setup().visible().get()
        // A start for a result stays among the started activities too; only later starts are awaited.
        shadowOf(launcher).clearNextStartedActivities()
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // Each lookup lays out the chat window again at 480×800 so that the list's children exist.
        val list = { id: Int -> chat.findViewById<RecyclerView>(id).also { chat.window.decorView.apply { measure(exactly(480), exactly(800)); layout(0, 0, 480, 800) } } }

        // A contact of the conversations opens its conversation.
        list(R.id.recentContactsList).getChildAt(0).performClick()
        // The recent contact opens the thread whose id SMSInboxDataImpl gives for that address.
        assertEquals(SMSInboxDataImpl(app).getThreadByAddress("+15550001")!!.id, waitForStart().getParcelableExtra<SMSThread>("thread")!!.id)

        // An empty favourite slot asks the contacts app for a contact; the picked one fills it and is called on a long press.
        list(R.id.favoriteContactsList).getChildAt(0).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_PICK, FavContactWidget.GET_CONTACT), listOf(pick.intent.action, pick.requestCode))
        // Returns Ana's contact Uri as the result of the pick.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(ana))
        shadowOf(chat).clearNextStartedActivities()
        val slot = list(R.id.favoriteContactsList).getChildAt(0)
        assertEquals("Ana", slot.findViewById<TextView>(R.id.contactNameTextView).text.toString())
        slot.performLongClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.contact_menu_call, 0)
        val call = waitForStart()
        // The call item opens the dialer with a tel: Uri of Ana's number rather than placing the
        // call.
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:+15550001"), listOf(call.action, call.dataString))

        // The call item of a contact whose list is updating waits for the list instead of crashing.
        val recent = list(R.id.recentContactsList)
        recent.getChildAt(0).performLongClick()
        (recent.adapter as ContactsAdapter).notifyDataSetChanged()
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.contact_menu_call, 0))
    }

    @Test
    fun aRowReboundToAConversationWithoutPhotoKeepsTheDefaultAvatarWhenTheOldPhotoArrives() {
        // Writes an 8×8 RGB PNG, so the contact has a real photo file.
        val photo = File(app.filesDir, "ana.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply {
            put("display_name", "Ana"); put("number", "+15550001"); put("photo_uri", Uri.fromFile(photo).toString())
        })
        open()
        val holder = rv.getChildViewHolder(rowViews()[1])
        val avatar = holder.itemView.findViewById<ImageView>(R.id.avatarImage)
        // Ana's row shows a loaded image, not the GradientDrawable default.
        assertTrue(avatar.drawable !is GradientDrawable)
        // Ana's photo leaves the caches, so loading it again takes a while.
        Glide.with(avatar).clear(avatar)
        Glide.get(app).clearMemory()
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binding to Ana's position starts a photo load that now misses the caches. Rebinding the
        // holder at once to the newer thread, which has no photo, leaves that load outstanding.
        adapter.onBindViewHolder(holder, holder.bindingAdapterPosition)
        adapter.onBindViewHolder(holder, rv.getChildViewHolder(rowViews()[0]).bindingAdapterPosition)
        // About a second of sleeps and idles lets the stale load finish, and the avatar must still
        // keep the default.
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(avatar.drawable is GradientDrawable)
    }

    /** The rows start their screens from a background job. */
    private fun waitForStart(): Intent {
        // Polls up to 100 times, 20 ms apart, so about 2 s in all. It checks the launcher's
        // started activities and then the application's, idles the looper between tries, and
        // throws if nothing starts.
        repeat(100) {
            shadowOf(launcher).nextStartedActivity?.let { return it }
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("nothing started")
    }

    @Test
    fun adRowsStandEveryInsertPositionRows() {
        // Turns on several ads, with an insert position of 5.
        app.getSharedPreferences("experiments", 0).edit().putString("inbox_multiple_ads", "on").putString("inbox_ad_insert_position", "5").commit()
        // Stores four more senders, giving six threads in all.
        for (n in 3..6) store("+1555000$n", "Hello $n", read = 1)
        // The local server answers with one ad whose impression and click URLs point back at it,
        // and use closes it afterwards.
        LocalAdServer { base -> """[{"AdId":"7","ImpressionUrl":"$base/imp","ClickUrl":"$base/click","EmailContent":{"From":"Pinecone","Subject":"Deal","Body":"Save","CTA":"Shop"}}]""" }.use {
            // Home first; then the inbox page shows in the running launcher (not on a resume, whose rows count no new impressions).
            open(Intent.ACTION_MAIN)
            // newIntent switches the running launcher to the inbox page.
            controller.newIntent(Intent(app, MainLauncher::class.java).setAction(MainLauncher.ACTION_VIEW_SMS))
            val adapter = rv.adapter!!
            // View type 1 is an ad row: one on top, then one every fifth row.
            waitFor { (0 until adapter.itemCount).any { adapter.getItemViewType(it) == 1 } }
            assertEquals(listOf(0, 5), (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 1 })
            // Six threads and two ad rows make 8 items: the top ad, four threads, an ad, then two
            // threads.
            assertEquals(8, adapter.itemCount)
            // Each shown ad row counts its own impression, by its position among the ad rows.
            settle()
            val impressions = { ShadowLog.getLogsForTag("RMTracking").map { it.msg }.filter { it.startsWith("mh_inbox_ad_impression ") && "Pinecone" in it } }
            waitFor { impressions().size == 2 }
            // Each log line is an event name, a space and JSON. Its EventSource values 1 and 2
            // give each ad row's rank among the ad rows, and sorting ignores which one logged
            // first.
            assertEquals(listOf("1", "2"), impressions().map { org.json.JSONObject(it.substringAfter(' ')).getString("EventSource") }.sorted())
        }
    }

    /** A finger moved across the launcher's window from [fromX] to [toX], or a tap where they are the same. */
    private fun touch(fromX: Float, toX: Float, y: Float = 300f) {
        // All events share one down time. Five moves 10 ms apart step evenly, so 60 to 420 passes
        // 132, 204, 276, 348 and 420, and the UP comes at +60 ms.
        val start = android.os.SystemClock.uptimeMillis()
        val window = launcher.window.decorView
        window.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0))
        for (i in 1..5) window.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10L, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, toX, y, 0))
        settle()
    }

    @Test
    fun aRightSwipeOnHomeShowsTheInboxWhoseAdRowCountsItsImpressionAndALeftSwipeGoesHome() {
        LocalAdServer { base -> """[{"AdId":"11","ImpressionUrl":"$base/imp/11","ClickUrl":"$base/click","EmailContent":{"From":"Acme Travel","Subject":"Deal","Body":"Save","CTA":"Shop"}}]""" }.use { server ->
            open(Intent.ACTION_MAIN)
            // A 360 px left-to-right swipe across home.
            touch(60f, 420f)
            assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.sms_inbox).visibility)
            // Waits until the server has seen a request to the ad's impression path.
            waitFor { settle(); server.requests.contains("/imp/11") }
            // A tap on a conversation still opens its chat.
            val row = rowViews()[0]
            val at = IntArray(2).also { row.getLocationInWindow(it) }
            // A tap 40 px in from the row's left edge at its vertical middle, in window
            // coordinates.
            touch(at[0] + 40f, at[0] + 40f, at[1] + row.height / 2f)
            assertEquals(SMSChatActivity::class.java.name, waitForStart().component!!.className)
            // A right-to-left swipe returns to home.
            touch(420f, 60f)
            assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.launcher_home).visibility)
            assertEquals(View.GONE, launcher.findViewById<View>(R.id.sms_inbox).visibility)
        }
    }

    @Test
    fun aNativeAdRowShowsTheAdsHeadline() {
        // Selects the admob source before the launcher opens.
        com.veldaren.rocketl.settings.SettingsItemPresenter.getInstance(app).messengerInboxAdSource = "admob"
        open()
        // Without an advertiser the headline shows in the advertiser's place.
        waitFor { settle(); rv.findViewWithTag<TextView>("advertiserView")?.text?.startsWith("Ad admob-native-") == true }
        assertEquals(View.VISIBLE, rv.findViewWithTag<TextView>("advertiserView").visibility)
    }
}
