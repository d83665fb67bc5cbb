/*
 * Tests AdMobNativeManager and InboxAdmobNativeManager with RxJava's io scheduler swapped for a
 * TestScheduler, so loads start only at triggerActions and refresh timers fire only when the clock
 * is advanced. tearDown restores every default plugin, including the error handler one test sets.
 * Fetched ads arrive through AdManager.AdCallback and are awaited with waitFor, which idles the
 * main looper. The cases cover unit-id choice, view wrapping with impression and click events,
 * timer replacement and the inbox's cached ad.
 */
package com.veldaren.rocketl.ads

import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.customcontent.sms.ads.InboxAdmobNativeManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdMobNativeManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clock = TestScheduler()

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { clock }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun installedDaysAgo(days: Long) {
        // The extra 23 hours place the install just short of days + 1 whole days, so a whole-day
        // count sits at its upper edge: 3 gives 3 days 23 hours, which must still pick the day2to4
        // unit.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(23)
    }

    @Test
    fun loadsTheUnitOfThePlacementShowsItCountsOneImpressionAndRefreshes() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("br")
        installedDaysAgo(3)
        val manager = AdMobNativeManager(app, Placement.ADMOB_NATIVE_INBOX, null)
        assertEquals("admob-native-br-day2to4-inbox", manager.getAdUnitId(Placement.ADMOB_NATIVE_INBOX))

        val ads = ArrayList<AdUnit>()
        manager.getAd(object : AdManager.AdCallback {
            override fun onAdFetched(ad: AdUnit) {
                ads.add(ad)
            }

            override fun onAdError(t: Throwable) = fail(t.message)
        })
        clock.triggerActions()
        waitFor { ads.size == 1 }
        val ad = ads[0]
        assertEquals("Ad admob-native-br-day2to4-inbox", ad.headline)
        assertEquals(AdUnit.Type.ADMOB, ad.type)

        val activity = activity()
        val layout = LinearLayout(activity).apply {
            // The layout offers each native slot as a view tagged with its name, plus an icon
            // found by id.
            listOf("headlineView", "advertiserView", "bodyView").forEach { t -> addView(TextView(activity).apply { tag = t }) }
            addView(Button(activity).apply { tag = "callToActionView" })
            addView(ImageView(activity).apply { id = R.id.iconView })
        }
        val wrapped = ad.wrapView(activity, layout, manager)
        activity.setContentView(wrapped)
        waitFor { "admob_native_ad_impression" in analyticsEvents() }
        // Without an advertiser the headline shows in the advertiser's slot.
        assertEquals(View.GONE, layout.findViewWithTag<TextView>("headlineView").visibility)
        assertEquals(ad.headline, layout.findViewWithTag<TextView>("advertiserView").text.toString())
        assertEquals(ad.body, layout.findViewWithTag<TextView>("bodyView").text.toString())
        assertEquals("Open", layout.findViewWithTag<Button>("callToActionView").text.toString())

        // Detaching and re-attaching the same wrapped view must not count again: after the click
        // the impression total is still 1.
        activity.setContentView(View(activity))
        activity.setContentView(wrapped)
        layout.findViewWithTag<Button>("callToActionView").performClick()
        waitFor { "admob_native_ad_clicked" in analyticsEvents() }
        assertEquals(1, analyticsEvents().count { it == "admob_native_ad_impression" })

        // The refresh two hours later reaches the same callback.
        clock.advanceTimeBy(2, TimeUnit.HOURS)
        waitFor { ads.size == 2 }
        manager.destroy()
    }

    @Test
    fun dayBracketsCountryAndFlavourPickTheUnit() {
        // The manager exists before the install time is set, so each getAdUnitId call must read
        // install age and SIM country afresh.
        val manager = AdMobNativeManager(app, Placement.NOTIFICATION_PANEL, null)
        installedDaysAgo(7)
        assertEquals("admob-notif-panel-native-unit-id-day6-to-day10", manager.getAdUnitId(Placement.NOTIFICATION_PANEL))
        installedDaysAgo(0)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("fr")
        // For fr the country part is expected to be other, and install age 0 picks the day0
        // bracket.
        assertEquals("admob-native-other-day0-inbox", manager.getAdUnitId(Placement.ADMOB_NATIVE_INBOX))
        assertEquals("", AdMobUtility.getAdUnitForStrResource(app, "admob_native_xx_day0_inbox"))
    }

    private fun collect(ads: MutableList<AdUnit>) = object : AdManager.AdCallback {
        override fun onAdFetched(ad: AdUnit) {
            ads.add(ad)
        }

        override fun onAdError(t: Throwable) {}
    }

    @Test
    fun aNewRequestReplacesTheEarlierRefreshTimer() {
        // Called first only for its side effect, so every load event from the managers below
        // reaches the RMTracking log as it happens.
        trackedEvents(sync = true)
        val manager = AdMobNativeManager(app, Placement.ADMOB_NATIVE_INBOX, null)
        val inbox = InboxAdmobNativeManager(app, Placement.ADMOB_NATIVE_INBOX, null)
        // Each manager gets two requests before the clock runs. The expected 4 loads are 2
        // managers × 2 ticks (the triggerActions start and the two-hour refresh), so a repeated
        // request must not add loads of its own.
        repeat(2) {
            manager.getAd(collect(ArrayList()))
            inbox.getAdmobAd(collect(ArrayList()), it)
        }
        clock.triggerActions()
        clock.advanceTimeBy(2, TimeUnit.HOURS)
        waitFor { trackedEvents().count { it == "admob_native_ad_loaded" } >= 4 }
        // One load per manager and tick.
        assertEquals(4, trackedEvents().count { it == "admob_native_ad_loaded" })
        manager.destroy()
        inbox.destroy()
    }

    @Test
    fun theInboxServesItsOneCachedAdAndLaterFailedLoadsRaiseNothing() {
        // The cache belongs to the class, not to an instance, so it is emptied before use.
        InboxAdmobNativeManager.admobCacheByResponseId.clear()
        val errors = ArrayList<Throwable>()
        // Catches errors RxJava could not deliver to a subscriber, so the test can require at the
        // end that there were none.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val ads = ArrayList<AdUnit>()
        InboxAdmobNativeManager(app, Placement.ADMOB_NATIVE_INBOX, null).getAdmobAd(collect(ads), 0)
        clock.triggerActions()
        waitFor { ads.size == 1 }
        // The contact blocking placement has no native unit, so each of its loads fails.
        val cached = InboxAdmobNativeManager.admobCacheByResponseId.getValue(Placement.ADMOB_NATIVE_INBOX.name)
        // Copies the inbox entry under the contact blocking key so that placement's inbox manager
        // has an ad to serve.
        InboxAdmobNativeManager.admobCacheByResponseId[Placement.CONTACT_BLOCKING.name] = HashMap(cached)
        InboxAdmobNativeManager(app, Placement.CONTACT_BLOCKING, null).getAdmobAd(collect(ads), 1)
        AdMobNativeManager(app, Placement.CONTACT_BLOCKING, null).getAd(collect(ads))
        clock.triggerActions()
        waitFor { ads.size == 2 }
        // single() also requires exactly one cached inbox entry; the served ad must carry that
        // entry's very media content object.
        assertSame(cached.values.single().second.mediaContent, ads[1].mediaContent)
        clock.advanceTimeBy(2, TimeUnit.HOURS)
        waitFor { trackedEvents().count { it == "admob_native_ad_failed_to_load" } == 4 }
        assertEquals(emptyList<Throwable>(), errors)
    }
}
