/*
 * Tests the persistent board notification: BoardNotificationService is among the bound connections
 * when the app starts, posts its board under BOARD_NOTIFICATION_ID, and reposts it when the
 * configuration changes. The board is inflated from its RemoteViews so its buttons can be clicked;
 * the first test follows the started activities, while the second intercepts the PendingIntents to
 * check each one's target and its flags. The same checks cover BoardNotificationMLService, which
 * posts under the same id with a different first button.
 */
package com.veldaren.rocketl.customcontent.sms.boardnotification

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.ServicesManager
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeActivity
import com.veldaren.rocketl.emojistore.ui.EmojiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoardNotificationTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startsWithTheAppAndItsButtonsOpenTheirScreens() {
        // The connections map is private, so it is read through reflection; its keys are the
        // ComponentNames of bound services.
        val bound = ServicesManager::class.java.getDeclaredField("connections").apply { isAccessible = true }
        assertTrue((bound.get(LauncherApp.servicesManager) as Map<*, *>).containsKey(ComponentName(app, BoardNotificationService::class.java)))
        // startCommand with flags 0 and start id 1 makes the service post its board.
        val controller = Robolectric.buildService(BoardNotificationService::class.java).create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val board = manager.getNotification(BoardNotificationService.BOARD_NOTIFICATION_ID)

        // Nobody owns premium yet, so its button shows; a tap on customize opens the theme screen.
        val shown = board.contentView.apply(app, FrameLayout(app))
        // No premium owner yet, so the premium button is visible.
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.premium_notification_btn).visibility)
        shown.findViewById<View>(R.id.cus_notification_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CustomizeThemeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shown.findViewById<View>(R.id.emoji_notification_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EmojiActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Night mode reposts the board with white text.
        controller.get().onConfigurationChanged(Configuration().apply { uiMode = Configuration.UI_MODE_NIGHT_YES })
        // The board is read again after the change, because the night-mode version is posted under
        // the same id.
        val night = manager.getNotification(BoardNotificationService.BOARD_NOTIFICATION_ID).contentView.apply(app, FrameLayout(app))
        assertEquals(android.graphics.Color.WHITE, night.findViewById<TextView>(R.id.title_text).currentTextColor)
        // Destroys the service so its board does not carry over into the next test.
        controller.destroy()
    }

    @Test
    fun eachButtonHoldsItsOwnScreenInAnImmutableIntent() {
        // From Android 12 a screen started by a receiver that a notification tap woke is blocked.
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Each service is paired with its buttons and the activity each must open; both post under
        // BOARD_NOTIFICATION_ID.
        for ((service, screens) in listOf(
            BoardNotificationService::class.java to listOf(R.id.emoji_notification_btn to EmojiActivity::class.java, R.id.cus_notification_btn to CustomizeThemeActivity::class.java, R.id.premium_notification_btn to MainLauncher::class.java),
            BoardNotificationMLService::class.java to listOf(R.id.global_search_notification_btn to MainLauncher::class.java, R.id.cus_notification_btn to CustomizeThemeActivity::class.java, R.id.premium_notification_btn to MainLauncher::class.java))) {
            val controller = Robolectric.buildService(service).create().startCommand(0, 1)
            val tapped = mutableListOf<PendingIntent>()
            val shown = manager.getNotification(BoardNotificationService.BOARD_NOTIFICATION_ID).contentView
                .apply(app, FrameLayout(app), RemoteViews.InteractionHandler { _, intent, _ -> tapped += intent; true })
            screens.forEach { shown.findViewById<View>(it.first).performClick() }
            // Click order matches the list, so each button maps to its own screen.
            assertEquals(screens.map { it.second.name }, tapped.map { shadowOf(it).savedIntent.component?.className })
            // Every intent must start an activity directly and be immutable.
            assertTrue(tapped.all { shadowOf(it).isActivity && shadowOf(it).isImmutable })
            // Destroyed before the next service posts under the same id.
            controller.destroy()
        }
    }
}
