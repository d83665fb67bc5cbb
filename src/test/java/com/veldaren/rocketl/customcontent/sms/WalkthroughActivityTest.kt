/*
 * Drives WalkthroughActivity through its steps with MainLauncher also running, using setHomeApp to
 * switch the default home app and the RoleManager shadow to offer the SMS role. Each test first
 * clears the SettingsItemPresenter singleton through reflection so the test-group value it sets
 * starts from a fresh instance. In group 0 the closing interstitial is an ADP ad served by a
 * LocalAdServer; in group 1 it is a native ad shown by FullscreenAdmobNativeActivity. After the
 * walkthrough, losing the default home role makes the launcher prompt again with a second-prompt
 * source.
 */
package com.veldaren.rocketl.customcontent.sms

import android.app.Activity
import android.app.role.RoleManager
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.ads.LocalAdServer
import com.veldaren.rocketl.ads.nativeAds.FullscreenAdmobNativeActivity
import com.veldaren.rocketl.ads.waitFor
import com.veldaren.rocketl.customcontent.sms.walkthrough.MainDefaultDialog
import com.veldaren.rocketl.customcontent.sms.walkthrough.MainSmsEnableFragment
import com.veldaren.rocketl.customcontent.sms.walkthrough.WalkDefaultFragment
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.walkthrough.setHomeApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WalkthroughActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun onboardingGoesFromWelcomeToDefaultLauncherToSmsAndBackToTheLauncher() = LocalAdServer { base ->
        """[{"AdId":"5","ImpressionUrl":"$base/imp5","ClickUrl":"$base/c5","EmailContent":{"From":"Acme","Body":"Hi","CTA":"Go"}}]"""
    }.use { server ->
        SettingsItemPresenter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Test group "yahoo": the walkthrough closes with the app's own interstitial, an ADP ad.
        SettingsItemPresenter.getInstance(app).walkthroughFullScreenAdTest = 0
        // Another package is the home app, so the walkthrough starts from the welcome step and
        // passes through the default-launcher step.
        setHomeApp("com.other.home")
        // The launcher is already running, so it is there to show the default dialog once the
        // walkthrough ends.
        val launcher = Robolectric.buildActivity(MainLauncher::class.java).setup().get()
        val controller = Robolectric.buildActivity(WalkthroughActivity::class.java).setup()
        val walkthrough = controller.get()
        val roles = walkthrough.getSystemService(RoleManager::class.java)
        // Without an available SMS role the request-role flow would not be offered.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS)
        // The closing ad is requested when the walkthrough starts, before any step is taken.
        waitFor { "/ads?placement=walkthrough_placement" in server.requests }
        // Re-reads the fragment in the container on each call, so it always returns the current
        // step's view.
        fun step() = walkthrough.supportFragmentManager.findFragmentById(R.id.walkthrough_fragment_container)!!.requireView()

        // Welcome: privacy and terms each behind its own link.
        val policy = step().findViewById<TextView>(R.id.txt_policy).text as Spanned
        val links = policy.getSpans(0, policy.length, URLSpan::class.java)
        // Exactly two links, privacy first and terms second.
        assertEquals(listOf(app.getString(R.string.privacy_policy_link), app.getString(R.string.terms_link)), links.map { it.url })
        // The first link covers exactly the privacy-policy text.
        assertEquals(app.getString(R.string.privacy_policy), policy.substring(policy.getSpanStart(links[0]), policy.getSpanEnd(links[0])))
        step().findViewById<View>(R.id.walk_start_btn).performClick()
        // Lets the fragment transaction commit before the next step is checked.
        idle()

        // Default launcher: the home settings open; coming back as the default shows the SMS step.
        assertTrue(walkthrough.supportFragmentManager.findFragmentById(R.id.walkthrough_fragment_container) is WalkDefaultFragment)
        step().findViewById<View>(R.id.default_ok).performClick()
        // The OK button opens the system home settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(walkthrough).nextStartedActivity.action)
        setHomeApp(app.packageName)
        // Pausing and resuming makes the activity check the default again; now being home, it
        // moves on to the SMS step.
        controller.pause().resume()
        idle()
        assertTrue(walkthrough.supportFragmentManager.findFragmentById(R.id.walkthrough_fragment_container) is MainSmsEnableFragment)

        // SMS: asked once; the answer ends the walkthrough, with its interstitial, back at the launcher.
        step().findViewById<View>(R.id.walk_sms_btn).performClick()
        // The SMS prompt is counted once.
        assertEquals(1, SettingsItemPresenter.getInstance(app).smsPromptCount)
        // Home is taken away before the result arrives, so the launcher later asks again.
        setHomeApp("com.other.home")
        // The OK result of the role request ends the walkthrough.
        shadowOf(walkthrough).receiveResult(roles.createRequestRoleIntent(RoleManager.ROLE_SMS), Activity.RESULT_OK, null)
        assertTrue(walkthrough.isFinishing)
        assertTrue(SettingsItemPresenter.getInstance(app).hasShownWalkthrough())
        // The interstitial's dialog title is the From value of the served ad.
        assertEquals("Acme", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Not the default any more: the launcher asks again, with the second prompt's source.
        val again = launcher.supportFragmentManager.findFragmentByTag("default_dialog") as MainDefaultDialog
        // Accepting the launcher's second prompt records the second-prompt source.
        again.requireView().findViewById<View>(R.id.default_ok).performClick()
        assertEquals("walkthrough_default_prompt_2nd", SettingsItemPresenter.getInstance(app).defaultSource)
    }

    @Test
    fun inTheNativeGroupTheClosingAdShowsOnAScreenOfItsOwnWithItsHeadline() {
        SettingsItemPresenter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Group 1 shows the closing ad on a native fullscreen screen.
        SettingsItemPresenter.getInstance(app).walkthroughFullScreenAdTest = 1
        // Already the home app: the walkthrough opens on its SMS step.
        setHomeApp(app.packageName)
        val walkthrough = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
        val roles = walkthrough.getSystemService(RoleManager::class.java)
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS)
        // The native ad is loaded into the activity's static field before the SMS step is
        // answered.
        waitFor { FullscreenAdmobNativeActivity.nativeAd != null }
        walkthrough.supportFragmentManager.findFragmentById(R.id.walkthrough_fragment_container)!!.requireView().findViewById<View>(R.id.walk_sms_btn).performClick()
        shadowOf(walkthrough).receiveResult(roles.createRequestRoleIntent(RoleManager.ROLE_SMS), Activity.RESULT_OK, null)
        // Skips any other started activities until it finds the fullscreen ad screen.
        val shown = generateSequence { shadowOf(walkthrough).nextStartedActivity }.first { it.component?.className == FullscreenAdmobNativeActivity::class.java.name }
        // Builds that screen from the same intent the walkthrough started.
        val screen = Robolectric.buildActivity(FullscreenAdmobNativeActivity::class.java, shown).setup().get()
        // Without an advertiser the headline shows in the advertiser's place.
        assertTrue(screen.window.decorView.findViewWithTag<TextView>("advertiserView").text.startsWith("Ad "))
    }
}
