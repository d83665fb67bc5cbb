/*
 * Tests the walkthrough dialog under Robolectric, once on a first launch of MainLauncher and once
 * in a plain AppCompatActivity host after the SMS permission is denied. setHomeApp makes another
 * package the only HOME handler, and the SettingsItemPresenter singleton is cleared before each
 * test, so the shown-walkthrough flag is read from a new instance. After the prompt is answered
 * the dialog lingers, and the tests advance the main looper's clock three seconds before checking
 * that it is gone and what was started next.
 */
package com.veldaren.rocketl.walkthrough

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.customcontent.sms.WalkthroughActivity
import com.veldaren.rocketl.customcontent.sms.WalkthroughMessengerView
import com.veldaren.rocketl.settings.SettingsItemPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** [pkg] alone answers HOME, so it is the default launcher. */
fun setHomeApp(pkg: String) {
    // Every HOME entry is removed by package, then one for pkg is added with activity "$pkg.Home"
    // and a matching ApplicationInfo.
    val app = RuntimeEnvironment.getApplication()
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val pm = shadowOf(app.packageManager)
    for (info in app.packageManager.queryIntentActivities(home, 0)) pm.removeResolveInfosForIntent(home, info.activityInfo.packageName)
    pm.addResolveInfoForIntent(home, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Home"; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
    })
}

@RunWith(RobolectricTestRunner::class)
class WalkthroughDialogFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val presenter get() = SettingsItemPresenter.getInstance(app)

    @Before
    fun freshSettings() {
        // Static field, so null is the receiver; the next getInstance() call cannot return an
        // earlier test's object held there.
        SettingsItemPresenter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Another package is HOME, so this launcher is not the default during these tests.
        setHomeApp("com.other.home")
    }

    /**
     * The first child of the content container is the prompt on show; null if it is empty.
     */
    private fun prompt(dialog: WalkthroughDialogFragment): View? =
        dialog.requireView().findViewById<ViewGroup>(R.id.walk_manager_content).getChildAt(0)

    /**
     * idleFor moves the paused main looper's clock ahead 3 seconds and runs the delayed tasks due
     * by then, which the asserts after it rely on.
     */
    private fun holdThenDismiss() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test
    fun firstRunStepsThroughThePromptsAndHandsOnToTheMessengerOnboarding() {
        val launcher = Robolectric.buildActivity(MainLauncher::class.java).setup().get()
        // The dialog is found by its "walkthrough" tag, which the test host below uses too.
        val dialog = launcher.supportFragmentManager.findFragmentByTag("walkthrough") as WalkthroughDialogFragment
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, dialog.startButton.visibility)

        dialog.startButton.performClick()
        val prompt = prompt(dialog)
        assertTrue(prompt is WalkthroughMessengerView)
        // The negative answer marks the walkthrough shown and detaches the prompt at once.
        prompt!!.findViewById<View>(R.id.sms_permission_neg_btn).performClick()
        assertTrue(presenter.hasShownWalkthrough())
        assertNull(prompt.parent)

        // Only after the hold is the fragment gone, WalkthroughActivity started and isLoading set.
        holdThenDismiss()
        assertNull(launcher.supportFragmentManager.findFragmentByTag("walkthrough"))
        assertEquals(WalkthroughActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(MainLauncher.isLoading)
        // Once shown, the launcher starts without it.
        val again = Robolectric.buildActivity(MainLauncher::class.java).setup().get()
        assertNull(again.supportFragmentManager.findFragmentByTag("walkthrough"))
    }

    @Test
    fun deniedSmsPermissionSkipsTheStepAndAnyHostMayDismiss() {
        // A bare host with no launcher code still shows the dialog and can dismiss it.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = WalkthroughDialogFragment()
        dialog.show(host.supportFragmentManager, "walkthrough")
        shadowOf(Looper.getMainLooper()).idle()
        dialog.startButton.performClick()

        // Request code 202 with READ_SMS denied skips the step and marks the walkthrough shown, as
        // the asserts below expect.
        dialog.onRequestPermissionsResult(202, arrayOf(Manifest.permission.READ_SMS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(presenter.hasShownWalkthrough())
        holdThenDismiss()
        assertNull(host.supportFragmentManager.findFragmentByTag("walkthrough"))
    }
}
