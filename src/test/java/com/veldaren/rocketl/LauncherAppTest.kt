/*
 * Starts the app as Robolectric does and checks its wiring: LauncherApp.application is the running
 * app, the config carries the package's applicationId, and the manifest's launch intent names
 * MainLauncher. Running that activity through setup() (create, start, resume, visible) must show
 * the home view with its title and leave the SMS inbox gone.
 */
package com.veldaren.rocketl

import android.view.View
import android.widget.TextView
import com.myhomescreen.messenger.home.emoji.lite.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherAppTest {
    @Test
    fun appStartsAndMainLauncherShows() {
        val app = RuntimeEnvironment.getApplication() as LauncherApp
        assertEquals(app, LauncherApp.application)
        assertEquals("com.myhomescreen.messenger.home.emoji.lite", app.config.app.applicationId)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainLauncher::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainLauncher::class.java, launch).setup().get()
        assertEquals("Emoji Messenger Home", activity.findViewById<TextView>(R.id.launcher_title).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcher_home).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sms_inbox).visibility)
    }
}
