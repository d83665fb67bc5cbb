/*
 * Tests ShareMessengerFragment on EmojiActivity under Robolectric. With no coins, a paid emoji
 * shares nothing with other apps and asks for coins on a conversation tap. Once the coin balance
 * is set through reflection, the pending share goes on through the system chooser and the price is
 * charged. A second test shows and dismisses the dialog twice and checks that the activity-scoped
 * view model's thread list keeps no observer.
 */
package com.veldaren.rocketl.customcontent.sms.share

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Telephony.Sms
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.HostStores
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.ui.EmojiActivity
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.iap.localdb.CoinsStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareMessengerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aPaidEmojiAsksForCoinsThenGoesToOtherAppsOrAConversation() {
        HostStores.install()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_CONTACTS)
        // One inbox SMS gives the share list a single conversation row.
        app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put(Sms.ADDRESS, "+15551234567"); put(Sms.BODY, "Hi"); put(Sms.DATE, System.currentTimeMillis())
        })
        // Writes a small file so that the path passed to the fragment exists.
        val gif = File(app.filesDir, "smile.gif").apply { writeBytes(byteArrayOf(71, 73, 70)) }
        val activity = Robolectric.buildActivity(EmojiActivity::class.java).setup().get()
        val share = ShareMessengerFragment().apply {
            arguments = Bundle().apply {
                // The share Uri and the file path both point at that file, and a price of 100
                // makes the emoji paid.
                putString("shareUri", gif.path); putString("filePath", gif.path); putParcelable("emoji", Emoji(price = 100))
            }
        }
        share.show(activity.supportFragmentManager, "share")
        idle()
        val rows = share.requireView().findViewById<RecyclerView>(R.id.share_contacts_rv)
        // Rows come from a background load, so the test tries up to 50 times, 20 ms apart, until
        // the first row is bound.
        repeat(50) { if (rows.findViewHolderForAdapterPosition(0) == null) { Thread.sleep(20); idle() } }

        // No coins: "other apps" shares nothing, a conversation asks for coins.
        share.requireView().findViewById<android.view.View>(R.id.share_other_apps_btn).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        // The conversation tap opens the missing-coins dialog, found by its tag.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("missing_coins_dialog"))

        // Coins come in: the "other apps" share resumes through the chooser with the file's content Uri.
        val billing = ViewModelProvider(activity)[BillingViewModel::class.java]
        @Suppress("UNCHECKED_CAST")
        (BillingViewModel::class.java.getDeclaredField("coins").apply { isAccessible = true }.get(billing) as MutableLiveData<CoinsStatus>).value = CoinsStatus(1000)
        // No idle is needed, since setValue on the main thread notifies active observers at once.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content Uri under the app's FileProvider authority, not the raw file
        // path.
        assertEquals("com.myhomescreen.sms.fileprovider", stream.authority)
        assertTrue(activity.isFinishing)
        // 1000 minus the price of 100 leaves 900.
        assertEquals(900, billing.coinsStatusLiveData.value!!.balance)

        // The emoji is bought now: a conversation opens with it.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The chat carries the shared file's path and the address of the only stored conversation.
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(SMSChatActivity::class.java.name, chat.component!!.className)
        assertEquals(gif.path, chat.getStringExtra("shareUri"))
        @Suppress("DEPRECATION")
        assertEquals("+15551234567", chat.getParcelableExtra<SMSThread>("thread")!!.address)
    }

    @Test
    fun aDismissedShareDialogLeavesNoObserverOnTheActivitysConversations() {
        HostStores.install()
        val activity = Robolectric.buildActivity(EmojiActivity::class.java).setup().get()
        // Two show-and-dismiss rounds, so an observer left by either round would still be
        // attached.
        repeat(2) {
            val share = ShareMessengerFragment().apply { arguments = Bundle().apply { putParcelable("emoji", Emoji(price = 100)) } }
            share.show(activity.supportFragmentManager, "share")
            idle()
            share.dismiss()
            idle()
        }
        // Fetched in the activity's scope with its factory; threadList must have no observers
        // left.
        assertFalse(ViewModelProvider(activity, ShareMessengerViewModelFactory(activity))[ShareMessengerViewModel::class.java].threadList.hasObservers())
    }

    /**
     * Runs every task queued on the paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
