/*
 * Checks the chat screen's core flows under Robolectric: opening a thread, sending and storing a
 * reply, copying and deleting, keeping the newest message in view, going back, writing to new
 * recipients as chips, and the contact drawer's call, add, block and unblock. Setup binds the
 * polling service, makes the app the default SMS package, grants the chat permissions and stores
 * two incoming SMS. Each is preceded by a 2 ms sleep, so their dates differ and their newest-first
 * order is fixed. openChat looks the thread up by address and records its controller for
 * closeChats. It drains the main looper and returns the controller, so tests call get() on it.
 */
package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony.Sms
import android.text.style.ImageSpan
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.veldaren.rocketl.HostStores
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.customcontent.productivity.email.ui.views.ContactsAutoCompleteTextView
import com.veldaren.rocketl.customcontent.productivity.email.vo.Contact
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingDao
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class SMSChatActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val from = "+15551234567"

    @Before
    fun phone() {
        HostStores.install()
        val service = Robolectric.setupService(SMSPollingService::class.java)
        val bind = Intent(app, SMSPollingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, service.onBind(bind))
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        shadowOf(app).grantPermissions(*SMSChatActivity.SMS_CHAT_PERMS)
        listOf("Hi there", "Are you coming?").forEach { body ->
            Thread.sleep(2)
            app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put(Sms.ADDRESS, from); put(Sms.BODY, body); put(Sms.DATE, System.currentTimeMillis())
            })
        }
    }

    /** The chats a test opened, closed after it: a load that ends late must not lay out a chat while the next test starts. */
    private val opened = mutableListOf<ActivityController<SMSChatActivity>>()

    @After
    fun closeChats() = opened.forEach { it.pause().stop().destroy() }

    private fun openChat(): ActivityController<SMSChatActivity> {
        val thread = SMSInboxDataImpl(app).getThreadByAddress(from)
        val intent = Intent(app, SMSChatActivity::class.java).putExtra("thread", thread)
        // Recorded before setup, so closeChats still closes it if setup throws.
        return Robolectric.buildActivity(SMSChatActivity::class.java, intent).also { opened += it }.setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads bodies by index from the adapter's current list, row 0 being the newest.
     */
    private fun SMSChatActivity.bodies() = (0 until adapter!!.itemCount).map { adapter!!.currentList!![it]!!.body }

    @Test
    fun aConversationOpensWithItsMessagesNewestFirst() {
        val chat = openChat().get()
        assertEquals(listOf("Are you coming?", "Hi there"), chat.bodies())
        // The open chat publishes its thread's addresses in a static list.
        assertEquals(listOf(from), SMSChatActivity.currentThreadAddresses)
    }

    @Test
    fun aReplyIsSentStoredAndShown() {
        val chat = openChat().get()
        chat.findViewById<EditText>(R.id.smsReplyEditText).setText("On my way")
        chat.findViewById<ImageView>(R.id.smsReplySendButton).performClick()
        idle()
        // The shadow SmsManager keeps the parameters of the last text send.
        val sent = shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals(listOf(from, "On my way"), listOf(sent.destinationAddress, sent.text))
        assertEquals("On my way", chat.bodies().first())
        // Exactly one sent row exists, so the reply was stored once.
        app.contentResolver.query(Sms.Sent.CONTENT_URI, arrayOf(Sms.BODY), null, null, null)!!.use { assertEquals(1, it.count) }
    }

    @Test
    fun aLongPressedMessageIsCopiedOrDeleted() {
        val chat = openChat().get()
        // Copy and delete act on the message last passed to onLongPressedMsg, so the newest is
        // long-pressed before each.
        chat.onLongPressedMsg(chat.adapter!!.currentList!![0])
        chat.onCopyMsgClicked()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("Are you coming?", clipboard.primaryClip!!.getItemAt(0).text)
        chat.onLongPressedMsg(chat.adapter!!.currentList!![0])
        chat.onDeleteMsgClicked()
        // Idling lets the delete finish and the list reload.
        idle()
        assertEquals(listOf("Hi there"), chat.bodies())
    }

    @Test
    fun theNewestMessageIsKeptInViewWhenTheKeyboardShortensTheList() {
        val chat = openChat().get()
        val list = chat.findViewById<RecyclerView>(R.id.chatRecyclerView)
        // Laid out tall, then shortened from its bottom edge as the keyboard does; the top stays.
        fun lay(height: Int) = list.run { measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)); layout(left, top, right, top + height) }
        // The list is laid out at 4000 tall, then at 300. idleFor runs posts delayed up to 200 ms,
        // and a second layout at 300 applies any scroll they queued. Row 0, the newest, must then
        // be fully visible.
        lay(4000)
        lay(300)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        lay(300)
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
    }

    @Test
    fun backReturnsToTheInbox() {
        val chat = openChat().get()
        chat.onBackPressed()
        val next = shadowOf(chat).nextStartedActivity
        // Back starts the launcher with the inbox-from-chat action.
        assertEquals(listOf(MainLauncher::class.java.name, "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_INBOX_FROM_CHAT"), listOf(next.component!!.className, next.action))
    }

    @Test
    fun aNewMessageGoesToTheRecipientsTypedAsChips() {
        app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply { put("display_name", "Bea"); put("number", "+15559876543") })
        // With no thread extra the chat opens empty, with the recipient field.
        val chat = Robolectric.buildActivity(SMSChatActivity::class.java, Intent(app, SMSChatActivity::class.java)).setup().get()
        val field = chat.findViewById<ContactsAutoCompleteTextView>(R.id.contactsAutoCompleteTextView)
        // The typed text suggests the contacts whose name or number holds it.
        (field.adapter as Filterable).filter.filter("Be")
        // Filtering runs off the main thread; this polls up to 100 times, 20 ms apart, idling each
        // time, until a suggestion appears.
        repeat(100) { if (field.adapter.count == 0) { Thread.sleep(20); idle() } }
        // The first suggestion becomes a chip.
        field.onItemClick(null, null, 0, 0)
        field.append("+15550100")
        // Enter turns the typed number into a second chip.
        field.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf("+15559876543", "+15550100"), field.getSelected().map { it.value })

        chat.findViewById<EditText>(R.id.smsReplyEditText).setText("Welcome")
        chat.findViewById<ImageView>(R.id.smsReplySendButton).performClick()
        idle()
        // Each sent row becomes address:body; as a set they compare regardless of order.
        val sent = app.contentResolver.query(Sms.Sent.CONTENT_URI, arrayOf(Sms.ADDRESS, Sms.BODY), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) + ":" + c.getString(1) else null }.toSet()
        }
        assertEquals(setOf("+15559876543:Welcome", "+15550100:Welcome"), sent)
        // Sent: the chat turns to the new conversation, with one reply bar.
        app.sendOrderedBroadcast(Intent(SMSReplyFragment.SMS_SENT).setPackage(app.packageName), null, null, null, Activity.RESULT_OK, null, null)
        idle()
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.toolbarContainer).visibility)
        assertEquals(1, chat.supportFragmentManager.fragments.filterIsInstance<SMSReplyFragment>().size)
    }

    @Test
    fun aChipDrawsItsContactsPhoto() {
        // A photo Robolectric can decode: an image of the app (it decodes no file or content photo).
        val photo = "android.resource://${app.packageName}/drawable/sms_widget_logo"
        val field = ContactsAutoCompleteTextView(app, null)
        // Adding a recipient puts an ImageSpan chip into the text; the shadow's description of its
        // bitmap names the image it was drawn from.
        field.addRecipient(Contact("1", "Bea", "+15559876543", photo))
        val chip = (field.text!!.getSpans(0, field.length(), ImageSpan::class.java).single().drawable as BitmapDrawable).bitmap
        val drawn = shadowOf(chip).description
        // The description is also the failure message.
        assertTrue(drawn, "sms_widget_logo" in drawn)
    }

    @Test
    fun theDrawerUnblocksTheContactAndBlocksItAfterThePremiumOffersRewardedAd() {
        // The contact starts blocked, as the drawer item expects.
        ContactBlockingDao(app).blockContact(null, from)
        AdmobRewardedManager.get().initializeRewardedAd(app, "CONTACT_BLOCKING") // as the inbox loads it
        val chat = openChat().get()
        val menu = chat.findViewById<NavigationView>(R.id.chatMenuItems).menu
        // The first tap unblocks at once.
        menu.performIdentifierAction(R.id.nav_chat_black_contact, 0)
        assertEquals(false, from in ContactBlockingDao(app).queryBlockedContacts(0))
        // The second tap opens the premium offer and leaves the contact unblocked.
        menu.performIdentifierAction(R.id.nav_chat_black_contact, 0)
        idle()
        assertTrue(chat.supportFragmentManager.findFragmentByTag("IapFragment") != null)
        assertEquals(false, from in ContactBlockingDao(app).queryBlockedContacts(0))
        // Closed unpaid, the offer shows the rewarded ad; watched to its end, it blocks the contact.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iapCloseBtn).performClick()
        idle()
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        // Closing the last dialog counts as the ad watched to its end, which blocks the contact.
        assertEquals(true, from in ContactBlockingDao(app).queryBlockedContacts(0))
    }

    @Test
    fun theContactIsCalledAddedBlockedAndUnblocked() {
        // Blocked first, so the label starts as unblock.
        ContactBlockingDao(app).blockContact(null, from)
        val chat = openChat().get()
        val shadow = shadowOf(chat)
        chat.findViewById<View>(R.id.chatPhone).performClick()
        // Calling opens a tel: view intent; adding passes the number as the contact insert's PHONE
        // extra.
        assertEquals(listOf(Intent.ACTION_VIEW, "tel:$from"), shadow.nextStartedActivity.let { listOf(it.action, it.dataString) })
        chat.findViewById<View>(R.id.contact_add_cv).performClick()
        assertEquals(from, shadow.nextStartedActivity.getStringExtra(ContactsContract.Intents.Insert.PHONE))

        // Blocked before: unblock it, then block it again, which deletes the conversation and leaves.
        val label = chat.findViewById<TextView>(R.id.block_lbl)
        assertEquals(chat.getString(R.string.unblock_contact), label.text.toString())
        chat.findViewById<View>(R.id.contact_block_cv).performClick()
        assertEquals(listOf(chat.getString(R.string.block_contact), false), listOf(label.text.toString(), from in ContactBlockingDao(app).queryBlockedContacts(0)))
        chat.findViewById<View>(R.id.contact_block_cv).performClick()
        assertEquals(true, from in ContactBlockingDao(app).queryBlockedContacts(0))
        // getThreadByAddress finds no thread once the conversation is deleted.
        assertEquals(null, SMSInboxDataImpl(app).getThreadByAddress(from))
        assertTrue(chat.isFinishing)
    }
}

