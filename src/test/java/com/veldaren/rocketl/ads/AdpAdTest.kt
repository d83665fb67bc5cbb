/*
 * Tests the ADP ad path against a LocalAdServer whose JSON body is built from the server's own
 * base URL, so impression and click URLs point back at it and every request is recorded in
 * server.requests. The first test follows one ad from the fetch through parsing and wrapView to
 * the impression request, the impression filter and the browser opened by a click. The second
 * covers defaults for missing fields, the email-ad type chosen by the layout, and an empty array
 * answered as an error. The third covers the weekly click count kept in the settings.
 */
package com.veldaren.rocketl.ads

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.veldaren.rocketl.browser.BrowserActivity
import com.veldaren.rocketl.settings.SettingsItemPresenter
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdpAdTest {
    /**
     * The Robolectric application, used as the context for every manager built here.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Turns the callback-based getAd into a return value: the pair holds the ad on success or the
     * throwable on failure, never both.
     */
    private fun fetch(manager: AdManager): Pair<AdUnit?, Throwable?> {
        var result: Pair<AdUnit?, Throwable?>? = null
        manager.getAd(object : AdManager.AdCallback {
            override fun onAdFetched(ad: AdUnit) {
                result = ad to null
            }

            override fun onAdError(t: Throwable) {
                result = null to t
            }
        })
        // Waits until one of the two callbacks has assigned result, so the !! below only runs once
        // a callback has fired.
        waitFor { result != null }
        return result!!
    }

    @Test
    fun fetchesAnAdFromTheServerShowsItRecordsTheImpressionAndOpensTheClick() = LocalAdServer { base ->
        """[{"AdId":"42","ImpressionUrl":"$base/imp?ad=42","ClickUrl":"$base/click?ad=42","HtmlOverrride":null,
           "EmailContent":{"From":"Acme","Subject":"Deal","Body":"Save","Hotspot":"<b>Hot</b> &amp; new","CTA":"Shop"}}]"""
    }.use { server ->
        val manager = AdpAdManager(app, Placement.NEWS_TAB)
        // Nullable entries, because the filter is handed an AdPlacement? and the test records
        // whatever arrives.
        val impressions = ArrayList<AdPlacement?>()
        manager.setImpressionFilter(object : AdManager.ImpressionFilter {
            override fun filter(placement: AdPlacement?) {
                impressions.add(placement)
            }
        })
        val ad = fetch(manager).first as AdpAdUnit
        // The placement travels as a query parameter, so NEWS_TAB is requested as
        // news_tab_placement.
        assertEquals("/ads?placement=news_tab_placement", server.requests[0])
        // From maps to headline, and the Hotspot HTML is reduced to plain text with the entity
        // decoded, so the bold markup and the escaped ampersand come out as "Hot & new".
        assertEquals(listOf("42", "Acme", "Deal", "Save", "Hot & new", "Shop", null),
            listOf(ad.adId, ad.headline, ad.subject, ad.body, ad.hotspot, ad.callToAction, ad.htmlOverride))
        assertEquals(AdUnit.Type.ADP, ad.type)

        val activity = activity()
        // Tagged so that wrapView can find the call-to-action button in any layout; after
        // wrapping, its text is the CTA value.
        val cta = Button(activity).apply { tag = "callToActionView" }
        val layout = LinearLayout(activity).apply { addView(cta) }
        activity.setContentView(ad.wrapView(activity, layout, manager))
        // The impression is reported asynchronously, so the test waits for the filter call before
        // it checks the impression request and the placement's ad id.
        waitFor { impressions.size == 1 }
        assertTrue("/imp?ad=42" in server.requests)
        assertEquals("42", impressions[0]!!.adId)
        assertEquals("Shop", cta.text.toString())

        // A tap on the wrapped button opens BrowserActivity with the click URL as its data.
        cta.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, opened.component!!.className)
        assertEquals("${server.base}/click?ad=42", opened.dataString)
        // Extra entries are appended as query parameters; the click URL already has a query, so
        // pos=3 is joined with & and not ?.
        ad.performClick(activity, mapOf("pos" to "3"))
        assertEquals("${server.base}/click?ad=42&pos=3", shadowOf(activity).nextStartedActivity.dataString)
        // The same click is also logged as adp_ad_click.
        assertTrue("adp_ad_click" in analyticsEvents())
    }

    @Test
    fun aPositionViewMakesItAnEmailAdAndAnEmptyAnswerIsAnError() = LocalAdServer { base ->
        """[{"AdId":"7","ClickUrl":"$base/c","EmailContent":{"From":"Acme"}}]"""
    }.use {
        // The JSON has no CTA, so callToAction falls back to "Get Started".
        val ad = fetch(AdpAdManager(app, Placement.NEWS_TAB)).first!!
        assertEquals("Get Started", ad.callToAction)
        val activity = activity()
        val cta = Button(activity).apply { tag = "callToActionView" }
        val layout = LinearLayout(activity).apply {
            addView(cta)
            // The tagged position view is what makes wrapView treat this ad as an email ad, which
            // is why the type is checked only after wrapping.
            addView(TextView(activity).apply { tag = "positionTextView"; text = "2" })
        }
        ad.wrapView(activity, layout, ad.manager)
        assertEquals(AdUnit.Type.EMAIL_AD, ad.type)
        cta.performClick()
        // Clicks on an email ad are logged under email_ad_clicked instead.
        assertTrue("email_ad_clicked" in analyticsEvents())
    }.let {
        // Runs after the first server has closed; a server answering an empty array makes the
        // fetch end in onAdError, so the throwable side is set.
        LocalAdServer { "[]" }.use { assertTrue(fetch(AdpAdManager(app, Placement.SEARCH)).second != null) }
    }

    @Test
    fun fiveClicksInAWeekAfterAnEarlierWeekWithFewerLogTheYahooClick() {
        val settings = SettingsItemPresenter.getInstance(app)
        // The stored period began eight days ago, more than a week back, so its count of 2 belongs
        // to an earlier period.
        settings.yahooAdDayPeriod = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)
        settings.yahooAdClicks = 2
        val ad = AdpAdUnit(JSONObject("""{"AdId":"5","ClickUrl":"http://127.0.0.1:9/c"}"""), AdpAdManager(app, Placement.NEWS_TAB))
        val activity = activity()
        // If the earlier 2 clicks still counted, the third click would reach five and log the
        // event; it fires only on the fifth, so the count restarted with the new period.
        repeat(4) { ad.performClick(activity) }
        assertTrue("yahoo_ad_click" !in analyticsEvents())
        ad.performClick(activity)
        assertTrue("yahoo_ad_click" in analyticsEvents())
    }
}
