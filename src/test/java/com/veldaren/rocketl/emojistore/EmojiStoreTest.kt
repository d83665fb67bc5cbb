/*
 * End-to-end tests of the emoji store under Robolectric. Emojis are reached from the board
 * notification, from a chat's emoji panel and from push notifications, then shared into an SMS
 * conversation or paid for with coins. Helpers build a phone with one inbox conversation, open the
 * store through the notification's button, tap list rows by their price label and pick the
 * conversation in the share dialog. Payment results come from BillingService.payment, which tests
 * set per product and the After method resets to refusing every payment. Chats the tests open are
 * destroyed after each test.
 */
package com.veldaren.rocketl.emojistore

import android.app.Application
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.Telephony.Sms
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.vending.billing.BillingService
import com.google.firebase.messaging.RemoteMessage
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.HostStores
import com.veldaren.rocketl.ads.waitFor
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.boardnotification.BoardNotificationService
import com.veldaren.rocketl.customcontent.sms.chat.ChatEmojiContainerFragment
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.chat.SMSReplyFragment
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.share.ShareMessengerFragment
import com.veldaren.rocketl.emojistore.ui.CurrencyActivity
import com.veldaren.rocketl.emojistore.ui.EmojiActivity
import com.veldaren.rocketl.emojistore.ui.SeasonalPushActivity
import com.veldaren.rocketl.emojistore.ui.SeasonalPushFragment
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.pushnotifications.MyFirebaseMessagingService
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class EmojiStoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Address of the single inbox message; every shared chat is expected to open this
     * conversation.
     */
    private val from = "+15551234567"

    @Before
    fun viewModels() {
        // View models get this test's app, not the one an earlier test's factory kept.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** The chats a test opened, closed after it: a load that ends late must not lay out a chat while the next test starts. */
    private val chats = mutableListOf<ActivityController<SMSChatActivity>>()

    /**
     * Runs after each test. It makes every payment fail again, so a purchase allowed in one test
     * cannot succeed in the next, and takes each opened chat through pause, stop and destroy.
     */
    @After
    fun unpaid() {
        BillingService.payment = { false }
        chats.forEach { it.pause().stop().destroy() }
    }

    /** The phone's SMS store with one conversation, this app its SMS app. */
    private fun phone() {
        HostStores.install()
        val bind = Intent(app, SMSPollingService::class.java)
        // Binding to SMSPollingService returns the binder of a service Robolectric has actually
        // created and set up.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, Robolectric.setupService(SMSPollingService::class.java).onBind(bind))
        // The app is made the default SMS package and granted SMS_CHAT_PERMS, so the chat screens
        // run as they would for the phone's SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        shadowOf(app).grantPermissions(*SMSChatActivity.SMS_CHAT_PERMS)
        // This one inbox message forms the only conversation, which the share dialog lists at
        // position 0.
        app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put(Sms.ADDRESS, from); put(Sms.BODY, "Hi"); put(Sms.DATE, System.currentTimeMillis())
        })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Path where a store emoji's image is expected. For example, image("emoji_yellow_circle") is
     * emojis/emoji_yellow_circle.png under filesDir.
     */
    private fun image(name: String) = File(app.filesDir, "emojis/$name.png").path

    /** The store as the board notification's emoji button opens it. */
    private fun openStore(): EmojiActivity {
        // startCommand posts the board notification. Its content view is inflated into a throwaway
        // FrameLayout so the emoji button can be clicked, and the activity that click starts is
        // then built from the started intent.
        Robolectric.buildService(BoardNotificationService::class.java).create().startCommand(0, 1)
        val board = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(BoardNotificationService.BOARD_NOTIFICATION_ID)
        board.contentView.apply(app, FrameLayout(app)).findViewById<View>(R.id.emoji_notification_btn).performClick()
        idle()
        return Robolectric.buildActivity(EmojiActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** Taps the emoji whose price reads [label] in a list of emojis. */
    private fun RecyclerView.tap(label: String) {
        // The list is measured and laid out at 1080 by 1920 so that its rows exist as children.
        // Only laid-out rows can be matched by their price text, and first throws if none matches.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        children.first { it.findViewById<TextView>(R.id.emojiPrice).text == label }.performClick()
        idle()
    }

    /** Picks the store's emoji priced [label] and the conversation in its share dialog. */
    private fun EmojiActivity.shareToTheConversation(label: String) {
        findViewById<RecyclerView>(R.id.emojiGrid).tap(label)
        // last picks the most recently added ShareMessengerFragment, since a second share in the
        // same activity adds another.
        val rows = supportFragmentManager.fragments.filterIsInstance<ShareMessengerFragment>().last().requireView().findViewById<RecyclerView>(R.id.share_contacts_rv)
        // The contact rows are not there at once, so the test waits until row 0 has a view holder
        // before clicking it.
        waitFor { rows.findViewHolderForAdapterPosition(0) != null }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
    }

    /**
     * Reduces a started chat intent to its target class, the thread's address and the shareUri
     * extra, so one equality check covers all three.
     */
    private fun Intent.sharedChat() = listOf(component!!.className, getParcelableExtra<SMSThread>("thread")!!.address, getStringExtra("shareUri"))

    @Test
    fun aFreeEmojiOfTheStoreIsSharedIntoAConversation() {
        phone()
        val store = openStore()
        store.shareToTheConversation("Free")
        // The free emoji is shared by starting SMSChatActivity on the conversation, with the
        // emoji's image path as shareUri.
        val shared = shadowOf(store).nextStartedActivity
        assertEquals(listOf(SMSChatActivity::class.java.name, from, image("emoji_yellow_circle")), shared.sharedChat())
        // The chat opens on the conversation with the emoji attached to the next message.
        val chat = Robolectric.buildActivity(SMSChatActivity::class.java, shared).also { chats += it }.setup().get()
        idle()
        assertEquals(listOf(image("emoji_yellow_circle")), chat.supportFragmentManager.fragments.filterIsInstance<SMSReplyFragment>().first().attachments.map { it.fileName })
    }

    @Test
    fun aPaidEmojiAsksForCoinsAndABoughtPackPaysForIt() {
        phone()
        val store = openStore()
        // With no coins, tapping the 100-coin emoji shows the missing-coins offer instead of
        // sharing.
        store.shareToTheConversation("100 coins")
        val offer = store.supportFragmentManager.findFragmentByTag("missing_coins_dialog")!!
        // Only the coins_850 product will be paid for, so the dialog's positive button buys that
        // pack.
        BillingService.payment = { it == "coins_850" }
        (offer as androidx.fragment.app.DialogFragment).dialog!!.findViewById<Button>(android.R.id.button1).performClick()
        idle()
        // With the pack bought, the 100-coin emoji now shares: the 850 coins bought minus 100
        // leave the balance of 750 checked below.
        store.shareToTheConversation("100 coins")
        assertEquals(listOf(SMSChatActivity::class.java.name, from, image("emoji_blue_diamond")), shadowOf(store).nextStartedActivity.sharedChat())
        assertEquals(750, ViewModelProvider(store)[BillingViewModel::class.java].coinsStatusLiveData.value!!.balance)
        // Bought once: the store opened again shares it for no more coins.
        val again = openStore()
        again.shareToTheConversation("100 coins")
        assertEquals(listOf(SMSChatActivity::class.java.name, from, image("emoji_blue_diamond")), shadowOf(again).nextStartedActivity.sharedChat())
        // The balance is still 750, so the second share of an emoji already bought charged
        // nothing.
        assertEquals(750, ViewModelProvider(again)[BillingViewModel::class.java].coinsStatusLiveData.value!!.balance)
    }

    @Test
    fun theChatEmojiPanelListsTheStoreAfterTheRecentOnes() {
        phone()
        // The chat is opened directly on the thread looked up by address, not through the store.
        val intent = Intent(app, SMSChatActivity::class.java).putExtra("thread", SMSInboxDataImpl(app).getThreadByAddress(from))
        val chat = Robolectric.buildActivity(SMSChatActivity::class.java, intent).also { chats += it }.setup().get()
        idle()
        // The emoji button opens ChatEmojiContainerFragment, whose single RecyclerView child is
        // the store list tapped below.
        chat.findViewById<ImageView>(R.id.smsReplyEmojiButton).performClick()
        idle()
        val panel = chat.supportFragmentManager.fragments.filterIsInstance<ChatEmojiContainerFragment>().single().view as ViewGroup
        val store = panel.children.filterIsInstance<RecyclerView>().single()
        // A 250-coin emoji with no coins opens the missing-coins dialog, which is dismissed so the
        // test can go on.
        store.tap("250 coins")
        (chat.supportFragmentManager.findFragmentByTag("missing_coins_dialog") as androidx.fragment.app.DialogFragment).dismiss()
        // Tapping a locked seasonal emoji opens the seasonal offer fragment, which shows its
        // default title.
        store.tap("Seasonal")
        val seasonal = chat.supportFragmentManager.findFragmentByTag("seasonal_fragment") as SeasonalPushFragment
        assertEquals("Seasonal Emojis +3100 Coins", seasonal.requireView().findViewById<TextView>(R.id.seasonalTitle).text)
        store.tap("Free")
        // Reads the first SMSReplyFragment's attachments anew on each call, so attachments added
        // by later taps are seen.
        val attached = { chat.supportFragmentManager.fragments.filterIsInstance<SMSReplyFragment>().first().attachments.map { it.fileName } }
        assertEquals(listOf(image("emoji_yellow_circle")), attached())
        // The pack bought through its offer unlocks the seasonal emoji.
        BillingService.payment = { it == SeasonalPushFragment.SEASONAL_SKU }
        seasonal.requireView().findViewById<Button>(R.id.seasonalBuyBtn).performClick()
        seasonal.dismiss()
        // Once bought, the seasonal emoji attaches after the free one rather than opening the
        // offer again.
        store.tap("Seasonal")
        assertEquals(listOf(image("emoji_yellow_circle"), image("emoji_orange_ring")), attached())
    }

    /** Delivers a push as Firebase's service would and returns what a tap on its notification starts. */
    private fun pushed(vararg data: Pair<String, String>): Intent {
        // Cleared first so that the notification this push posts is the only one, as single
        // requires.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // The data pairs become the message's data map, handed straight to onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage("m1", mapOf(*data), null))
        idle()
        // The notification's content PendingIntent is unwrapped to the Intent a tap would start.
        return shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent
    }

    @Test
    fun aCoinsPushListsThePacksAndABuyAnswersUnpaid() {
        // A coins push leads to CurrencyActivity, whose rows each read as the pack's title
        // followed by its buy button's price.
        val screen = Robolectric.buildActivity(CurrencyActivity::class.java, pushed("pushType" to "messenger_coins", "pushId" to "p1")).setup().get()
        val offers = screen.findViewById<LinearLayout>(R.id.coinOffers)
        assertEquals(listOf("400 Coins $1.99", "850 Coins $4.99", "2000 Coins $9.99"), offers.children.map {
            "${it.findViewById<TextView>(R.id.coinOfferTitle).text} ${it.findViewById<Button>(R.id.coinOfferBuyBtn).text}"
        }.toList())
        // The second pack, 850 Coins, is bought while every payment fails, so the status reports
        // failure and the balance stays at 0.
        offers.getChildAt(1).findViewById<Button>(R.id.coinOfferBuyBtn).performClick()
        assertEquals("The purchase was not completed.", screen.findViewById<TextView>(R.id.coinsStatus).text)
        assertEquals("0 coins", screen.findViewById<TextView>(R.id.coinsBalance).text)
    }

    @Test
    fun aSeasonalPushShowsItsOfferOrTheFallbacksTheServiceSets() {
        // Opens the seasonal screen from a push carrying the given data. It returns the screen
        // together with its title, description, original price and button text.
        fun offer(vararg data: Pair<String, String>): Pair<List<String>, SeasonalPushActivity> {
            val screen = Robolectric.buildActivity(SeasonalPushActivity::class.java, pushed("pushType" to "messenger_seasonal", *data)).setup().get()
            return listOf(R.id.seasonalTitle, R.id.seasonalDescription, R.id.seasonalOriginalPrice, R.id.seasonalBuyBtn)
                .map { screen.findViewById<TextView>(it).text.toString() } to screen
        }
        val given = offer("title" to "Winter emojis", "description" to "Snow +3100 Coins", "originalPrice" to "$19.99", "buttonText" to "Buy winter")
        assertEquals(listOf("Winter emojis", "Snow +3100 Coins", "$19.99", "Buy winter"), given.first)
        // With none of the offer keys in the push, the four fallback texts appear instead.
        val (fallbacks, screen) = offer()
        assertEquals(listOf("Emojis are ready!", "Seasonal Emojis +3100 Coins", "$17.99", "Get this deal!"), fallbacks)
        // Buying while payment fails shows the failure status.
        screen.findViewById<Button>(R.id.seasonalBuyBtn).performClick()
        assertEquals("The purchase was not completed.", screen.findViewById<TextView>(R.id.seasonalStatus).text)
    }
}
