/*
 * Tests the interstitial path: AdmobInterstitialManager starts loading as soon as it is built,
 * show() displays the loaded ad, and a closed or failed ad is dropped so that the next show()
 * loads a new one instead of showing it. In this environment the shown ad appears as an
 * AlertDialog, so ShadowDialog.getLatestDialog() tells which ad is on screen. The last test loads
 * the app's custom interstitial event by class name, as mediation would, and checks that it
 * fetches from a LocalAdServer and reports loaded, opened, clicked and closed in that order.
 */
package com.veldaren.rocketl.ads

import android.app.AlertDialog
import android.content.DialogInterface
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    @Test
    fun admobInterstitialLoadsAtOnceShowsWhenAskedAndReloadsAfterItCloses() {
        val activity = activity()
        val manager = AdmobInterstitialManager(WeakReference(activity), Placement.WALKTHROUGH)
        // The condition is already true, so the call serves only to wait, letting the load begun
        // in the constructor finish before show().
        waitFor { true }
        manager.show()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(first.isShowing)
        assertTrue("admob_interstitial_ad_impression" in analyticsEvents())
        // The positive button closes the ad.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !first.isShowing }

        // Closed: the next show() loads anew instead of showing the same ad again.
        manager.show()
        // This show() finds no loaded ad and starts a load, so the latest dialog is still the
        // first one.
        assertEquals(first, ShadowDialog.getLatestDialog())
        waitFor { true }
        manager.show()
        // Once the new load has finished, show() displays a fresh dialog.
        assertNotSame(first, ShadowDialog.getLatestDialog())
    }

    @Test
    fun anAdThatFailsToShowIsDroppedSoTheNextShowLoadsAnew() {
        val activity = activity()
        val manager = AdmobInterstitialManager(WeakReference(activity), Placement.WALKTHROUGH)
        waitFor { true }
        // A finishing activity shows no ad.
        activity.finish()
        manager.show()
        manager.show()
        // Two loaded events mean the load at construction plus one reload, so the ad that failed
        // to show was dropped.
        waitFor { trackedEvents().count { it == "admob_interstitial_ad_loaded" } == 2 }
    }

    @Test
    fun customEventLoadedByNameFetchesAndShowsTheAppsInterstitial() = LocalAdServer { base ->
        """[{"AdId":"9","ImpressionUrl":"$base/imp9","ClickUrl":"$base/c9","EmailContent":{"From":"Acme","Body":"Hi","CTA":"Go"}}]"""
    }.use { server ->
        val calls = ArrayList<String>()
        // Records each callback name in order, so the test can compare the whole sequence.
        val listener = object : CustomEventInterstitialListener {
            override fun onAdLoaded() { calls.add("loaded") }
            override fun onAdFailedToLoad(error: AdError) { calls.add("failed") }
            override fun onAdOpened() { calls.add("opened") }
            override fun onAdClicked() { calls.add("clicked") }
            override fun onAdClosed() { calls.add("closed") }
        }
        // Built through its no-argument constructor by name, which is how the mediation layer
        // creates a custom event.
        val event = Class.forName("com.veldaren.rocketl.ads.AppViewCustomEventInterstitial")
            .getDeclaredConstructor().newInstance() as CustomEventInterstitial
        // The server parameter is the placement name; it comes back as the placement query of the
        // ad request.
        event.requestInterstitialAd(activity(), listener, "walkthrough_placement", object : MediationAdRequest {}, null)
        waitFor { calls == listOf("loaded") }
        assertEquals("/ads?placement=walkthrough_placement", server.requests[0])

        event.showInterstitial()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        waitFor { "/imp9" in server.requests }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A click on the positive button reports opened, clicked and closed in that order after
        // the single loaded.
        waitFor { calls == listOf("loaded", "opened", "clicked", "closed") }
    }
}
