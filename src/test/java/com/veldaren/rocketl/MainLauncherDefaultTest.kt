/*
 * Tests the path after the notification that asks to make the app the home screen. While another
 * app is home, the tap intent makes MainLauncher start a further activity and store notification
 * as the default source. Once the app is home, resuming records the conversion, and two
 * pause/resume cycles must log launcher_set_default only once.
 */
package com.veldaren.rocketl

import android.app.Application
import android.content.Intent
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.defaultlauncher.setHomeApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainLauncherDefaultTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun notificationTapPromptsAndConversionIsRecordedOnce() {
        setHomeApps("com.other.home")
        val tap = Intent(app, MainLauncher::class.java).setAction("action_set_default_launcher")
        val launcher = Robolectric.buildActivity(MainLauncher::class.java, tap).setup()
        assertNotNull(shadowOf(app).nextStartedActivity)
        assertEquals("notification", SettingsItemPresenter.getInstance(app).defaultSource)

        setHomeApps(app.packageName)
        // The second cycle is the one that would log a duplicate event.
        launcher.pause().resume().pause().resume()
        assertTrue(DefaultLauncher.conversionTracked(app))
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith("launcher_set_default") })
    }
}
