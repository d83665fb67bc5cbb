package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Application
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.Telephony.Sms
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.veldaren.rocketl.HostStores
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.R
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    private fun openChat(): ActivityController<SMSChatActivity> {
        val thread = SMSInboxDataImpl(app).getThreadByAddress(from)
        val intent = Intent(app, SMSChatActivity::class.java).putExtra("thread", thread)
        return Robolectric.buildActivity(SMSChatActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun SMSChatActivity.bodies() = (0 until adapter!!.itemCount).map { adapter!!.currentList!![it]!!.body }

    @Test
    fun aConversationOpensWithItsMessagesNewestFirst() {
        val chat = openChat().get()
        assertEquals(listOf("Are you coming?", "Hi there"), chat.bodies())
        assertEquals(listOf(from), SMSChatActivity.currentThreadAddresses)
    }

    @Test
    fun aReplyIsSentStoredAndShown() {
        val chat = openChat().get()
        chat.findViewById<EditText>(R.id.smsReplyEditText).setText("On my way")
        chat.findViewById<ImageView>(R.id.smsReplySendButton).performClick()
        idle()
        val sent = shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals(listOf(from, "On my way"), listOf(sent.destinationAddress, sent.text))
        assertEquals("On my way", chat.bodies().first())
        app.contentResolver.query(Sms.Sent.CONTENT_URI, arrayOf(Sms.BODY), null, null, null)!!.use { assertEquals(1, it.count) }
    }

    @Test
    fun aLongPressedMessageIsCopiedOrDeleted() {
        val chat = openChat().get()
        chat.onLongPressedMsg(chat.adapter!!.currentList!![0])
        chat.onCopyMsgClicked()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("Are you coming?", clipboard.primaryClip!!.getItemAt(0).text)
        chat.onLongPressedMsg(chat.adapter!!.currentList!![0])
        chat.onDeleteMsgClicked()
        idle()
        assertEquals(listOf("Hi there"), chat.bodies())
    }

    @Test
    fun backReturnsToTheInbox() {
        val chat = openChat().get()
        chat.onBackPressed()
        val next = shadowOf(chat).nextStartedActivity
        assertEquals(listOf(MainLauncher::class.java.name, "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_INBOX_FROM_CHAT"), listOf(next.component!!.className, next.action))
    }
}
