/*
 * Tests SMS and MMS handling end to end: before each test HostStores.install() runs and
 * SMSPollingService is set up and bound, and deliver() hands the app an incoming message. The
 * messages are checked where they land: the SMS provider, the listeners registered on the service,
 * the notification posted under the thread's id with its code, URL, reply and mark-as-read
 * controls, and the inbox and chat data classes that read threads and messages joined with their
 * contact. The MMS test writes a message, its parts and its addresses straight into the MMS
 * provider and checks the notification that MmsObserverService posts.
 */
package com.veldaren.rocketl.customcontent.sms

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.os.Bundle
import android.telephony.SmsManager
import android.view.View
import android.widget.FrameLayout
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.notifications.NotificationChannels
import java.time.Duration
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.net.Uri
import android.provider.Telephony
import android.provider.Telephony.Mms
import android.provider.Telephony.Sms
import com.veldaren.rocketl.HostStores
import com.veldaren.rocketl.HostStores.deliver
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatDataImpl
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class SmsCoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: SMSPollingService

    @Before
    fun phone() {
        HostStores.install()
        // Registers this service's binder for its intent, so any bindService for SMSPollingService
        // reaches the same instance that the tests register callbacks on.
        service = Robolectric.setupService(SMSPollingService::class.java)
        val intent = Intent(app, SMSPollingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }

    @Test
    fun anIncomingSmsIsStoredAndTheListenersAreTold() {
        var told = 0
        service.registerCallback(object : SMSPollingService.Callback {
            override fun onSmsReceived() { told++ }
            override fun onSmsRejected() {}
        })
        deliver("+15551234567", "See you at 6")
        // Stored in the inbox as unread: READ is "0".
        val rows = app.contentResolver.query(Sms.Inbox.CONTENT_URI, arrayOf(Sms.ADDRESS, Sms.BODY, Sms.READ), null, null, null)!!
        rows.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(listOf("+15551234567", "See you at 6", "0"), listOf(it.getString(0), it.getString(1), it.getString(2)))
        }
        assertEquals(1, told)

        // As another app's SMS_RECEIVED (that app is the default and stores it), listeners are told, nothing stored twice.
        deliver("+15551234567", "See you at 6", Sms.Intents.SMS_RECEIVED_ACTION)
        assertEquals(2, told)
        // Counts every SMS row, not only the inbox, so a second copy stored in any folder would
        // fail here.
        assertEquals(1, app.contentResolver.query(Sms.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }

    /**
     * The contact's number is formatted with spaces and dashes, unlike the sender address, so the
     * tests that use it also check that the lookup matches numbers across formats.
     */
    private fun addAna() = app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply {
        put("display_name", "Ana"); put("number", "+1 555-123-4567"); put("photo_uri", "content://photos/ana")
    })

    @Test
    fun anIncomingSmsIsNotified() {
        addAna()
        deliver("+15551234567", "Hi")
        // Advances the main looper's clock so that delayed work posted for the delivery runs
        // before the next message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        deliver("+15551234567", "Code 4821 at https://bank.example.com")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val thread = SMSInboxDataImpl(app).getThreadByAddress("+15551234567")!!
        // Each conversation's notification is posted under its thread id as an int.
        val n = notifications.getNotification(thread.id!!.toInt())
        // The title is the contact's name, not the number, and this notification is not a group
        // summary: the flag bit masks to 0.
        assertEquals(listOf("Ana", NotificationChannels.INCOMING_MESSAGE_ID, 0), listOf(n.extras.getString(Notification.EXTRA_TITLE), n.channelId, n.flags and Notification.FLAG_GROUP_SUMMARY))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(SMSChatActivity::class.java.name, tap.component!!.className)
        assertEquals(thread.id, tap.getParcelableExtra<SMSThread>("thread")!!.id)
        // The summary sits under id 0 and opens MainLauncher with the action that shows the inbox.
        val summary = shadowOf(notifications.getNotification(0).contentIntent).savedIntent
        assertEquals(listOf(MainLauncher::class.java.name, "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_INBOX_FROM_CHAT"), listOf(summary.component!!.className, summary.action))

        // The code and url buttons copy their value when tapped, not before.
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Posting the notification copies nothing.
        assertEquals(false, clipboard.hasPrimaryClip())
        // Inflates the RemoteViews into a real view so its buttons can be clicked.
        val view = n.contentView.apply(app, FrameLayout(app))
        view.findViewById<View>(R.id.custom_message_notification_url).performClick()
        // The copy is done on the main looper after the click, so it has to run before the
        // clipboard is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://bank.example.com", clipboard.primaryClip!!.getItemAt(0).text)

        // Reply from the notification: sent, stored as sent, notification gone.
        val reply = n.actions.first { it.title == "Reply" }
        val answer = Intent()
        // The reply text goes under key_text_reply, the key the reply action reads its input from.
        android.app.RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence("key_text_reply", "On my way") })
        reply.actionIntent.send(app, 0, answer)
        shadowOf(Looper.getMainLooper()).idle()
        val sent = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals(listOf("+15551234567", "On my way"), listOf(sent.destinationAddress, sent.text))
        // The thread now holds both received messages and the sent reply, in that order.
        assertEquals(listOf("Hi", "Code 4821 at https://bank.example.com", "On my way"), SMSChatDataImpl(app).getMessages(thread.id!!).map { it.body })
        // After the reply the conversation's notification is cancelled.
        assertEquals(null, notifications.getNotification(thread.id!!.toInt()))
    }

    @Test
    fun eachNotificationRepliesToAndMarksReadItsOwnConversation() {
        deliver("+15551234567", "Hi")
        deliver("+15557654321", "Code 4821")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // A function and not a value, so each call re-queries and sees the read state after the
        // actions ran.
        val threads = { listOf("+15551234567", "+15557654321").map { SMSInboxDataImpl(app).getThreadByAddress(it)!! } }
        // The second sender's notification: its reply goes to the second sender, its mark-as-read reads that thread alone.
        val actions = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(threads()[1].id!!.toInt()).actions
        val reply = actions.first { it.title == "Reply" }
        val answer = Intent()
        android.app.RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence("key_text_reply", "Thanks") })
        reply.actionIntent.send(app, 0, answer)
        actions.first { it.title == "Mark as read" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("+15557654321", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.destinationAddress)
        // Only the second thread is marked read; the first stays unread.
        assertEquals(listOf(false, true), threads().map { it.readState })
    }

    @Test
    fun anIncomingMmsIsNotified() {
        // The app is made the default SMS package before the observer service starts.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        addAna()
        Robolectric.setupService(MmsObserverService::class.java)
        // Stored as the phone stores a downloaded MMS: the message in its thread, its parts, its addresses.
        val threadId = Telephony.Threads.getOrCreateThreadId(app, "+15551234567")
        // The MMS goes into the inbox in the thread made for the sender; the inserted row's last
        // path segment is its id, used for the part and address rows.
        val id = app.contentResolver.insert(Mms.Inbox.CONTENT_URI, ContentValues().apply { put(Mms.THREAD_ID, threadId); put(Mms.MESSAGE_TYPE, 132) })!!.lastPathSegment
        app.contentResolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply { put(Mms.Part.CONTENT_TYPE, "text/plain"); put(Mms.Part.TEXT, "Look at this") })
        // Two address rows of different types; the notification title below is the contact for the
        // sender number.
        listOf(137 to "+15551234567", 151 to "+15550001111").forEach { (type, address) ->
            app.contentResolver.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put(Mms.Addr.TYPE, type); put(Mms.Addr.ADDRESS, address) })
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // As for SMS, the notification id is the thread id.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(threadId.toInt())
        assertEquals(listOf("Ana", "Look at this", NotificationChannels.INCOMING_MESSAGE_ID),
            listOf(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), n.channelId))
        val tap = shadowOf(n.contentIntent).savedIntent
        // The thread extra carries the id as a string.
        assertEquals(listOf(SMSChatActivity::class.java.name, "$threadId"), listOf(tap.component!!.className, tap.getParcelableExtra<SMSThread>("thread")!!.id))
    }

    @Test
    fun threadsAndMessagesAreReadWithTheirContact() {
        addAna()
        deliver("+15551234567", "Hi")
        deliver("+15557654321", "Code 4821")
        deliver("+15551234567", "Are you there?")

        val threads = SMSInboxDataImpl(app).getThreads()
        // Threads come newest first, each with its latest message, so the contact's thread, which
        // got the third delivery, leads.
        assertEquals(listOf("Are you there?", "Code 4821"), threads.map { it.msg })
        val ana = threads[0]
        // Recipients print as a one-element list holding the contact's name.
        assertEquals(listOf("+15551234567", "Ana", "content://photos/ana", "[Ana]"),
            listOf(ana.address, ana.contactName, ana.contactPhotoUri, ana.chatRecipients.toString()))
        assertEquals(false, ana.readState)
        // A number without the country code finds the same thread.
        assertEquals(ana.id, SMSInboxDataImpl(app).getThreadByAddress("5551234567")?.id)
        // A sender with no contact has no name.
        assertEquals(null, threads[1].contactName)

        val messages = SMSChatDataImpl(app).getMessages(ana.id!!)
        // Messages in a thread come oldest first.
        assertEquals(listOf("Hi", "Are you there?"), messages.map { it.body })
        assertEquals(listOf("inbox", "Ana"), listOf(messages[0].folderName, messages[0].contactName))
    }
}
