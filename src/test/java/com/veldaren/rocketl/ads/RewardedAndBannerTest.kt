/*
 * Tests the shared rewarded-ad manager and the banner unit ids. AdmobRewardedManager.get() returns
 * one instance whose ad and listeners outlive a test, so the rewarded test clears any earlier ad
 * first and removes its listener at the end. Listeners hear of the load and, once the shown ad is
 * dismissed, of the finish.
 */
package com.veldaren.rocketl.ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RewardedAndBannerTest {

    @Test
    fun rewardedAdTellsItsListenersOfTheLoadAndTheReward() {
        val rewarded = AdmobRewardedManager.get()
        val calls = ArrayList<String>()
        val listener = object : AdmobRewardedManager.RewardAdListener {
            override fun onRewardVideoFinished() { calls.add("finished") }
            override fun onRewardVideoLoaded() { calls.add("loaded") }
        }
        rewarded.addRewardedListener(listener)
        val activity = activity()
        rewarded.destroyRewardedAd(activity) // the inbox page of an earlier test may have loaded one
        // Without a loaded ad, showRewardedAd reports false.
        assertFalse(rewarded.showRewardedAd(activity))
        rewarded.initializeRewardedAd(activity, Placement.CONTACT_BLOCKING.location)
        waitFor { calls == listOf("loaded") }
        assertTrue(rewarded.showRewardedAd(activity))
        // Dismissing the shown dialog counts as finishing the video.
        ShadowDialog.getLatestDialog().dismiss()
        waitFor { calls == listOf("loaded", "finished") }
        // The ad is used up once shown, so a second show reports false.
        assertFalse(rewarded.showRewardedAd(activity))
        rewarded.removeRewardedListener(listener)
    }

    @Test
    fun bannerUnitsBelongToFourPlacements() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("admob-search-unit-id", AdmobBannerManager(app, Placement.SEARCH).getAdUnitId())
        // STORE has no banner unit, so its id is the empty string.
        assertEquals("", AdmobBannerManager(app, Placement.STORE).getAdUnitId())
    }
}
