package com.veldaren.rocketl.ads

import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.myhomescreen.messenger.home.emoji.lite.R
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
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
        val manager = AdMobNativeManager(app, Placement.NOTIFICATION_PANEL, null)
        installedDaysAgo(7)
        assertEquals("admob-notif-panel-native-unit-id-day6-to-day10", manager.getAdUnitId(Placement.NOTIFICATION_PANEL))
        installedDaysAgo(0)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("fr")
        assertEquals("admob-native-other-day0-inbox", manager.getAdUnitId(Placement.ADMOB_NATIVE_INBOX))
        assertEquals("", AdMobUtility.getAdUnitForStrResource(app, "admob_native_xx_day0_inbox"))
    }
}
