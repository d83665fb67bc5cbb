/*
 * Drives the quick-settings notification that the application posts when it starts. Robolectric
 * shadows stand in for the notification, camera, Wi-Fi and connectivity services. Each check
 * re-reads the posted notification, inflates its RemoteViews into a throwaway FrameLayout, clicks
 * a button and drains the main looper, so the broadcast or service work behind the click has run
 * before the assertion. Tests that need the torch register a camera with a flash unit first; the
 * last test skips this to reach the no-flash path. The class-level property makes Robolectric bind
 * real services for this class only, and it is cleared afterwards.
 */
package com.veldaren.rocketl.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.search.SearchActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class QuickSettingsNotificationServiceTest {
    companion object {
        // LauncherApp binds the service as the app starts; with this Robolectric creates it for real.
        @BeforeClass @JvmStatic fun bindReal() { System.setProperty("robolectric.bindRealServices", "true") }
        @AfterClass @JvmStatic fun done() { System.clearProperty("robolectric.bindRealServices") }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val camera = app.getSystemService(CameraManager::class.java)

    /**
     * Clicks fire PendingIntents whose receivers and services run on the main looper, so every
     * click is followed by this drain before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Looks up the notification posted under id 7593; every helper below goes through it, so they
     * all see the latest update.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7593)
    /**
     * Inflates the current content view again on each call, so text and icons reflect the most
     * recent redraw rather than an earlier inflation.
     */
    private fun button(id: Int) = notification().contentView.apply(app, FrameLayout(app)).findViewById<TextView>(id)
    private fun click(id: Int) = button(id).performClick().also { idle() }
    /**
     * Compound drawables come in the order left, top, right, bottom, so index 1 is the top icon;
     * its source resource shows whether the torch is drawn as on or off.
     */
    private fun torchIcon() = shadowOf(button(R.id.notification_quick_setting_flashlight).compoundDrawables[1]).createdFromResId

    /**
     * Registers camera "0" with a flash unit and declares the flash system feature, then drains
     * the looper so the service's pending work sees both.
     */
    private fun startWithFlash() {
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).addCamera("0", flash)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        idle()
    }

    @Test
    fun notificationStartedWithTheAppRunsItsButtons() {
        startWithFlash()
        val n = notification()
        assertEquals(NotificationChannels.QUICK_SETTINGS_ID, n.channelId)
        // A tap on the notification body targets the search screen.
        assertEquals(SearchActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        val wifi = app.getSystemService(WifiManager::class.java)
        // The toggle is checked against the starting state, so the test holds whether Wi-Fi starts
        // on or off.
        val wifiWasOn = wifi.isWifiEnabled
        click(R.id.notification_quick_setting_wifi)
        assertEquals(!wifiWasOn, wifi.isWifiEnabled)

        // Two taps: the first turns on torch mode for camera "0" and swaps in the on icon; the
        // second turns it off and restores the off icon.
        click(R.id.notification_quick_setting_flashlight)
        assertTrue(shadowOf(camera).getTorchMode("0"))
        assertEquals(R.drawable.ic_notification_flashlight_on, torchIcon())
        click(R.id.notification_quick_setting_flashlight)
        assertEquals(false, shadowOf(camera).getTorchMode("0"))
        assertEquals(R.drawable.ic_notification_flashlight_off, torchIcon())

        // nextStartedActivity removes one intent from the queue per call, so each click's launch
        // is consumed by its own assertion.
        for (id in listOf(R.id.notification_quick_setting_search, R.id.notification_quick_setting_more)) {
            click(id)
            assertEquals(SearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        assertEquals("Messages", button(R.id.notification_quick_setting_custom_app).text)
        // The custom-app button starts the main launcher with an SMS view action, not a separate
        // messaging app.
        click(R.id.notification_quick_setting_custom_app)
        val custom = shadowOf(app).nextStartedActivity
        assertEquals(MainLauncher::class.java.name, custom.component!!.className)
        assertEquals("com.myhomescreen.messenger.home.emoji.lite.action.VIEW_SMS", custom.action)
        // From Android 12 a screen started by a receiver that a notification tap woke is blocked.
        val tapped = mutableListOf<PendingIntent>()
        // Inflates again with an interaction handler that records each PendingIntent instead of
        // sending it; returning true marks the click as handled.
        val views = notification().contentView.apply(app, FrameLayout(app), RemoteViews.InteractionHandler { _, intent, _ -> tapped += intent; true })
        listOf(R.id.notification_quick_setting_search, R.id.notification_quick_setting_custom_app, R.id.notification_quick_setting_more).forEach { views.findViewById<View>(it).performClick() }
        // All three PendingIntents must be activity intents, not broadcasts, so the taps open
        // their screens directly.
        assertEquals(listOf(true, true, true), tapped.map { shadowOf(it).isActivity })
    }

    @Test
    fun connectivityChangeRedrawsTheWifiLabelAndKeepsTheTorchIcon() {
        startWithFlash()
        // The torch is turned on first so the test can check that the Wi-Fi redraw keeps its icon.
        click(R.id.notification_quick_setting_flashlight)
        // Fakes a completed Wi-Fi association with SSID HomeNet and an active, connected Wi-Fi
        // network, then sends the legacy connectivity broadcast that triggers the redraw.
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("HomeNet")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        @Suppress("DEPRECATION") app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        // The label shows the SSID with its surrounding quotes, exactly as the Wi-Fi info returns
        // it.
        assertEquals("\"HomeNet\"", button(R.id.notification_quick_setting_wifi).text)
        assertEquals(R.drawable.ic_notification_flashlight_on, torchIcon())
    }

    @Test
    fun torchWithoutFlashShowsTheMessage() {
        // No flash camera is registered in this test, so the click takes the no-flash branch and
        // shows a toast instead of toggling the torch.
        idle()
        click(R.id.notification_quick_setting_flashlight)
        assertEquals(app.getString(R.string.msg_quick_settings_torch), ShadowToast.getTextOfLatestToast())
    }
}
