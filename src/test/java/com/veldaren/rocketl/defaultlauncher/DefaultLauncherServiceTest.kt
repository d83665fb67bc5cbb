/*
 * Drives the default-launcher service by hand. Each test turns on the reminder experiment by
 * writing its preference directly, then creates the service. The first test cancels the service's
 * timer and runs its timer task itself against faked HOME resolvers. It then checks which
 * notification is posted and which states SettingsItemPresenter stores. The second test checks
 * that destroying the service cancels the timer that creating it started. The HOME resolvers come
 * from setHomeApps in DefaultLauncherTest.kt.
 */
package com.veldaren.rocketl.defaultlauncher

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.experiments.ExperimentManager
import com.veldaren.rocketl.settings.SettingsItemPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class DefaultLauncherServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system notification manager, used to read back posted notifications by their
     * id.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun remindsWhileNotDefaultAndTracksStates() {
        // The device is in the "on" treatment of the reminder experiment.
        val experiments = ExperimentManager::class.java.getDeclaredField("preferences").apply { isAccessible = true }
        (experiments.get(LauncherAppState.getInstance().experimentManager) as SharedPreferences).edit().putString("default_service", "on").commit()
        // Cancelling the service's own timer leaves only the explicit runs below, so a scheduled
        // run cannot change the state between assertions.
        val service = Robolectric.buildService(DefaultLauncherService::class.java).create().get()
        service.timer?.cancel()
        val settings = SettingsItemPresenter.getInstance(app)
        // Another package answers HOME first and is the default here. The run should post the
        // reminder, whose tap opens MainLauncher with the set-default action, and not the other
        // notification.
        setHomeApps("com.other.home", app.packageName)
        service.DefaultTimerTask().run()
        val reminder = notifications.getNotification(223)
        val tap = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(MainLauncher::class.java.name, tap.component!!.className)
        assertEquals("action_set_default_launcher", tap.action)
        assertNull(notifications.getNotification(308))

        // Now this app is first, and so the default, and a third package is installed. With
        // READ_SMS granted, the run should remove the reminder and post the other notification. It
        // should also store both states and the installed launchers, including the new package.
        setHomeApps(app.packageName, "com.other.home", "com.new.home")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        service.DefaultTimerTask().run()
        assertNull(notifications.getNotification(223))
        assertNotNull(notifications.getNotification(308))
        assertTrue(settings.storedDefaultLauncherState)
        assertTrue(settings.storedSmsPermissionState)
        assertTrue(settings.otherLaunchersInstalledStoredData.contains("\"packageName\":\"com.new.home\""))
    }

    @Test
    fun destroyingTheServiceStopsItsChecks() {
        val experiments = ExperimentManager::class.java.getDeclaredField("preferences").apply { isAccessible = true }
        (experiments.get(LauncherAppState.getInstance().experimentManager) as SharedPreferences).edit().putString("default_service", "on").commit()
        val controller = Robolectric.buildService(DefaultLauncherService::class.java).create()
        // The non-null assertion also checks that create started a timer while the experiment is
        // on.
        val timer = controller.get().timer!!
        controller.destroy()
        // A cancelled timer takes no task, so its thread has ended.
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 1000) }
    }
}
