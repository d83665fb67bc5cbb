/*
 * Feeds data-only messages straight into the messaging service and checks what it does with each
 * one: which screen a tap opens, the extras carried along, the broadcast sent for read receipts,
 * and the custom layouts used for templated pushes. The push helper clears all notifications
 * first, so the one notification it returns, or null, belongs to the message just delivered.
 * Several tests follow the tap intent further by launching its target activity with it. This
 * checks that the offer, discount and launcher screens render correctly when opened from a push.
 */
package com.veldaren.rocketl.pushnotifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.Launcher
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.emojistore.ui.CurrencyActivity
import com.veldaren.rocketl.emojistore.ui.EmojiActivity
import com.veldaren.rocketl.emojistore.ui.SeasonalPushActivity
import com.veldaren.rocketl.iap.DiscountActivity
import com.veldaren.rocketl.iap.IapActivity
import com.veldaren.rocketl.iap.view.DiscountIapSubscriptionOfferView
import com.veldaren.rocketl.iap.view.RectangleIapSubscriptionOfferView
import com.veldaren.rocketl.settings.SettingsItemPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service goes through Robolectric's create step once per test instance, so its onCreate
     * has run before any message arrives.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Delivers a push as Firebase's service would and returns the notification it posted. */
    private fun push(vararg data: Pair<String, String>): Notification? {
        // Clearing first lets singleOrNull tell one new notification apart from none; with
        // leftovers from an earlier push it would return null even after a post.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Calls onMessageReceived directly, skipping Firebase delivery, with the pairs as the
        // message data and no notification payload, so routing depends only on the data keys.
        service.onMessageReceived(RemoteMessage("m1", mapOf(*data), null))
        // Drains posted work, such as building the notification, before the manager is read.
        shadowOf(Looper.getMainLooper()).idle()
        return notifications.allNotifications.singleOrNull()
    }

    /**
     * Returns the Intent saved in the posted notification's content PendingIntent; it throws if
     * nothing was posted.
     */
    private fun tapOf(vararg data: Pair<String, String>): Intent = shadowOf(push(*data)!!.contentIntent).savedIntent

    @Test
    fun messageIsRoutedByItsPushType() {
        // Each of the four typed pushes maps to one screen, and each tap carries event_source set
        // to push_notification and the pushId as push_id.
        for ((type, screen) in listOf("messenger_iap" to IapActivity::class, "messenger_discount" to DiscountActivity::class,
                "messenger_emoji" to EmojiActivity::class, "messenger_coins" to CurrencyActivity::class)) {
            val tap = tapOf("pushType" to type, "pushId" to "p7", "title" to "Offer")
            assertEquals(screen.java.name, tap.component!!.className)
            assertEquals("push_notification", tap.getStringExtra("event_source"))
            assertEquals("p7", tap.getStringExtra("push_id"))
        }
        // A seasonal push passes buttonText through unchanged; no title is in the data, yet the
        // intent carries one, so the service supplies a default.
        val seasonal = tapOf("pushType" to "messenger_seasonal", "buttonText" to "Buy now")
        assertEquals(SeasonalPushActivity::class.java.name, seasonal.component!!.className)
        assertEquals("Buy now", seasonal.getStringExtra("buttonText"))
        assertEquals("Emojis are ready!", seasonal.getStringExtra("title"))

        // A survey push that has a url opens the url with ACTION_VIEW instead of an app screen.
        val survey = tapOf("pushType" to "messenger_survey", "url" to "https://survey.example/q")
        assertEquals(Intent.ACTION_VIEW, survey.action)
        assertEquals("https://survey.example/q", survey.dataString)

        // Any other type falls back to the launcher with from_push set to true, and its flags are
        // exactly NEW_TASK combined with CLEAR_TASK.
        val other = tapOf("pushType" to "news")
        assertEquals(Launcher::class.java.name, other.component!!.className)
        assertTrue(other.getBooleanExtra("from_push", false))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, other.flags)

        // A read receipt posts nothing and broadcasts its pixelId instead, so the last broadcast
        // sent is checked.
        assertNull(push("pushType" to "read_receipt", "pixelId" to "px1"))
        val receipt = shadowOf(app).broadcastIntents.last()
        assertEquals("action_read_receipt", receipt.action)
        assertEquals("px1", receipt.getStringExtra("read_receipt_pixel_id"))

        // A message without a pushType posts nothing at all.
        assertNull(push("title" to "No type"))
    }

    @Test
    fun thePremiumPushShowsTheOfferAndClosesWithIt() {
        // Launches the IAP screen from the tap intent; the second card in iapOffers is the
        // rectangle offer that shows the annual price.
        val offer = Robolectric.buildActivity(IapActivity::class.java, tapOf("pushType" to "messenger_iap", "pushId" to "p1")).setup().get()
        val cards = offer.findViewById<LinearLayout>(R.id.iapOffers)
        assertEquals("Billed annually $29.99/year", (cards.getChildAt(1) as RectangleIapSubscriptionOfferView).price)
        offer.findViewById<TextView>(R.id.iapCloseBtn).performClick()
        assertTrue(offer.isFinishing)
    }

    @Test
    fun theDiscountPushShowsTheDiscountOfferWhichStaysUnpaid() {
        val offer = Robolectric.buildActivity(DiscountActivity::class.java, tapOf("pushType" to "messenger_discount", "pushId" to "p2")).setup().get()
        val cards = offer.findViewById<LinearLayout>(R.id.iapOffers)
        assertEquals("Special premium offer", (cards.getChildAt(1) as DiscountIapSubscriptionOfferView).oldPrice)
        // Pressing buy with no completed purchase sets the status text to the failure message and
        // leaves the stored purchase flag false.
        offer.findViewById<TextView>(R.id.iapBuyBtn).performClick()
        assertEquals("The purchase was not completed.", offer.findViewById<TextView>(R.id.iapStatus).text.toString())
        assertFalse(SettingsItemPresenter.getInstance(app).isIapPurchased)
    }

    @Test
    fun aPushWithoutALinkOpensTheLaunchersHome() {
        // Neither a survey without a url nor an unknown type has a link, and both tap intents
        // resolve to an activity whose targetActivity is MainLauncher, meaning an activity-alias.
        for (type in listOf("messenger_survey", "news")) {
            val tap = tapOf("pushType" to type)
            val screen = app.packageManager.resolveActivity(tap, 0)!!.activityInfo
            assertEquals(MainLauncher::class.java.name, screen.targetActivity)
            @Suppress("UNCHECKED_CAST")
            val home = Robolectric.buildActivity(Class.forName(screen.targetActivity) as Class<MainLauncher>, tap).setup().get()
            assertEquals(android.view.View.VISIBLE, home.findViewById<android.view.View>(R.id.launcher_sms_icon).visibility)
        }
    }

    @Test
    fun darkAndBlueTemplatesShowTheCustomView() {
        // Each template uses its own background drawable in the expanded custom view, and the
        // title and body are copied into that view's text fields.
        for ((template, bg) in listOf("dark" to R.drawable.bg_notification_dark, "blue" to R.drawable.bg_notification_blue)) {
            val view = push("pushType" to "messenger_iap", "template" to template, "title" to "Sale", "body" to "50% off")!!
                    .bigContentView.apply(app, FrameLayout(app))
            assertEquals("Sale", view.findViewById<TextView>(R.id.sms_push_title_expanded).text)
            assertEquals("50% off", view.findViewById<TextView>(R.id.sms_push_description_expanded).text)
            assertEquals(bg, shadowOf(view.findViewById<ImageView>(R.id.sms_push_bg_expanded).drawable).createdFromResId)
        }
        // Without a template, the notification uses the standard big-text style and carries the
        // body as its big text.
        assertEquals("50% off", push("pushType" to "messenger_iap", "body" to "50% off")!!
                .extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }
}
