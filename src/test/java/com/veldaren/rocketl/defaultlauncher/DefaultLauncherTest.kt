/*
 * Covers DefaultLauncher's default-home checks, the two paths of makePrefered and the timed steps
 * overlay. It also defines setHomeApps, which the service test uses to fake which packages answer
 * the HOME intent. Tests call setHomeApps more than once within a test and rely on it replacing
 * the earlier resolvers rather than adding to them. hasDefaultChanged is checked against
 * setCurrentDefault, so the order of those calls matters.
 */
package com.veldaren.rocketl.defaultlauncher

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.veldaren.rocketl.FakeLauncherActivity
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.windowalert.WindowAlertManager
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
import java.time.Duration

/** The host's HOME resolve: [packages] answer the HOME intent, the first one is the default. */
fun setHomeApps(vararg packages: String) {
    val app = RuntimeEnvironment.getApplication()
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val pm = shadowOf(app.packageManager)
    // Removes every package that answers HOME now, so each call starts from an empty list. Without
    // this, packages from an earlier call would stay and could change which one comes first.
    for (info in app.packageManager.queryIntentActivities(home, 0)) pm.removeResolveInfosForIntent(home, info.activityInfo.packageName)
    for (name in packages) {
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo().apply {
            packageName = name
            this.name = "$name.Home"
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name }
        }
        pm.addResolveInfoForIntent(home, info)
    }
}

@RunWith(RobolectricTestRunner::class)
class DefaultLauncherTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun tellsWhetherThisAppIsTheDefaultHome() {
        // With another package first, this app is not the default, and hasDefaultChanged is false
        // at this point.
        setHomeApps("com.other.home", app.packageName)
        assertFalse(DefaultLauncher.isDefaultLauncher(app))
        assertEquals("com.other.home", DefaultLauncher.getDefaultLauncherPackageName(app))
        assertFalse(DefaultLauncher.hasDefaultChanged(app))

        setHomeApps(app.packageName, "com.other.home")
        assertTrue(DefaultLauncher.isDefaultLauncher(app))
        // After this app becomes first, hasDefaultChanged turns true and stays so until
        // setCurrentDefault records true. So it compares the current answer with a stored one.
        assertTrue(DefaultLauncher.hasDefaultChanged(app))
        DefaultLauncher.setCurrentDefault(app, true)
        assertFalse(DefaultLauncher.hasDefaultChanged(app))
    }

    @Test
    fun makePreferedOpensTheChooserOrTheHomeSettings() {
        setHomeApps("com.other.home")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The default-prompt test is not yet enabled here, so makePrefered takes the older flow
        // checked below.
        DefaultLauncher.makePrefered(activity, "appDrawerDefault")
        // Old flow: HOME is launched with the fake home activity enabled, which is disabled again.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(app).nextStartedActivity.categories.single())
        val fake = ComponentName(app, FakeLauncherActivity::class.java)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(fake))
        // The source string handed to makePrefered is stored as defaultSource.
        assertEquals("appDrawerDefault", SettingsItemPresenter.getInstance(app).defaultSource)

        // Enabling the prompt test switches makePrefered to opening the system home settings.
        // Clearing the started activities first keeps the older flow's HOME intent from being read
        // as the next one.
        SettingsItemPresenter.getInstance(app).setDefaultPromptTestEnabled()
        shadowOf(app).clearNextStartedActivities()
        DefaultLauncher.makePrefered(activity, "DefaultEmoji")
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun stepsOverlayShowsForFiveSeconds() {
        // The overlay is added only once the main looper runs.
        DefaultLauncher.showDefaultSteps(app)
        shadowOf(Looper.getMainLooper()).idle()
        val alert = WindowAlertManager.getInstance().getAlert("default_window_view_overlay")!!
        assertTrue(alert.view is DefaultWindowView && alert.view.isAttachedToWindow)
        // A second call while the overlay is shown keeps the same alert rather than adding
        // another.
        DefaultLauncher.showDefaultSteps(app)
        assertEquals(alert, WindowAlertManager.getInstance().getAlert("default_window_view_overlay"))

        // After 5000 ms on the main looper's clock, the alert is removed and its view detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertNull(WindowAlertManager.getInstance().getAlert("default_window_view_overlay"))
        assertFalse(alert.view.isAttachedToWindow)
    }
}
