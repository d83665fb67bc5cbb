package com.veldaren.rocketl.customcontent.sms.boardnotification

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherApp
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
        val bound = ServicesManager::class.java.getDeclaredField("connections").apply { isAccessible = true }
        assertTrue((bound.get(LauncherApp.servicesManager) as Map<*, *>).containsKey(ComponentName(app, BoardNotificationService::class.java)))
        val controller = Robolectric.buildService(BoardNotificationService::class.java).create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val board = manager.getNotification(BoardNotificationService.BOARD_NOTIFICATION_ID)

        // Nobody owns premium yet, so its button shows; a tap on customize opens the theme screen.
        val shown = board.contentView.apply(app, FrameLayout(app))
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.premium_notification_btn).visibility)
        shown.findViewById<View>(R.id.cus_notification_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CustomizeThemeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shown.findViewById<View>(R.id.emoji_notification_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EmojiActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Night mode reposts the board with white text.
        controller.get().onConfigurationChanged(Configuration().apply { uiMode = Configuration.UI_MODE_NIGHT_YES })
        val night = manager.getNotification(BoardNotificationService.BOARD_NOTIFICATION_ID).contentView.apply(app, FrameLayout(app))
        assertEquals(android.graphics.Color.WHITE, night.findViewById<TextView>(R.id.title_text).currentTextColor)
        controller.destroy()
    }
}
