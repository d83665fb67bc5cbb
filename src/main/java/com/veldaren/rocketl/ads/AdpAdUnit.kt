/*
 * Turns one ad JSON object into an ad unit, then handles its clicks, impressions and view
 * wrapping. The init block reads server fields through optString, so a JSON null becomes a Kotlin
 * null. performClick appends any extra query parameters to a copy of the click URL, logs analytics
 * and attribution events, advances a seven-day click counter kept in SettingsItemPresenter, and
 * opens the URL in BrowserActivity. recordImpression sends a GET to the impression URL through the
 * manager's HTTP client and tells the manager only when that request succeeds. wrapView may switch
 * type to EMAIL_AD, which changes what a later click tracks.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.AsyncHttpResponseHandler
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.browser.BrowserActivity
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.Utils

import cz.msebera.android.httpclient.Header

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchContentSchema
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.ContentMetadata

import java.util.Date
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import timber.log.Timber

class AdpAdUnit(json: JSONObject, adManager: AdManager) : AdUnit(adManager) {
    /**
     * Starts as ADP; wrapView switches it to EMAIL_AD when the wrapped layout has a
     * positionTextView, and performClick reads it to decide whether to send the email click event.
     */
    override var type: AdUnit.Type = AdUnit.Type.ADP

    /**
     * Kept private so the parameter appending in performClick never alters it; while it is null,
     * clicks do nothing at all.
     */
    private var clickUrl: String? = null
    var impressionUrl: String? = null
        private set

    init {
        adId = json.optString("AdId")
        impressionUrl = optString(json, "ImpressionUrl")
        clickUrl = optString(json, "ClickUrl")
        htmlOverride = optString(json, "HtmlOverrride")

        val emailContent: JSONObject? = json.optJSONObject("EmailContent")
        if (emailContent != null) {
            headline = optString(emailContent, "From")
            advertiser = optString(emailContent, "From")
            subject = optString(emailContent, "Subject")
            body = optString(emailContent, "Body")
            hotspot = optString(emailContent, "Hotspot")
            // Hotspot may hold HTML and is reduced to plain text here, e.g. "<b>Save</b> now"
            // becomes "Save now".
            if (hotspot != null) {
                hotspot = Html.fromHtml(hotspot).toString()
            }
            // A missing or null CTA falls back to the default label.
            callToAction = optString(emailContent, "CTA") ?: "Get Started"
            optString(emailContent, "AdvertiserUrl")
        }
    }

    /**
     * Same as the two-argument form with no extra query parameters, so the stored click URL is
     * opened as it is.
     */
    override fun performClick(context: Context) {
        performClick(context, mapOf())
    }

    fun performClick(context: Context, params: Map<String, String>) {
        val settingsPresenter = SettingsItemPresenter.getInstance(context)
        // Local copy: appended parameters apply to this click only, and the field keeps the bare
        // URL for the next one.
        var clickUrl = clickUrl
        if (clickUrl != null) {
            // Example: a URL ending in ?a=1 with params {src=feed} ends in ?a=1&src=feed after
            // this block.
            if (!params.isEmpty()) {
                try {
                    val uri = Uri.parse(clickUrl)
                    val builder = uri.buildUpon()
                    for ((key, value) in params) {
                        builder.appendQueryParameter(key, value)
                    }
                    clickUrl = builder.build().toString()
                } catch (e: Exception) {
                    Timber.e("There was an issue trying to append params to an ADP click url: url = $clickUrl")
                }
            }

            // One bundle holding the final URL is shared by the adp_ad_click event and the
            // five-click event below.
            val args = Bundle().apply {
                putString("clickUrl", clickUrl)
            }

            FirebaseAnalytics.getInstance(context)
                    .logEvent("adp_ad_click", args)

            // True only after wrapView found a positionTextView in the ad layout.
            if (type == AdUnit.Type.EMAIL_AD) {
                SmsTrackingEventsHelper(FirebaseAnalytics.getInstance(context)).trackEvent("email_ad_clicked",
                        gestureSwiped = false,
                        gestureTapped = true
                )
            }

            val now = Date().time

            // yahooAdDayPeriod is the start of the counting window, and !! throws if it is unset.
            // Example: the window started 3 days ago and this is the 5th click, so yahoo_ad_click
            // is logged, the counter goes back to 0 and the window restarts now. A click after the
            // window has ended starts a new window with the count at 0.
            val firstClickIsLessThanLimit = now - settingsPresenter.yahooAdDayPeriod!! <= TimeUnit.DAYS.toMillis(7)
            if (!firstClickIsLessThanLimit) {
                settingsPresenter.yahooAdClicks = 0
                settingsPresenter.yahooAdDayPeriod = now
            }

            // The click is counted after any reset, so the first click of a new window leaves the
            // counter at 1.
            settingsPresenter.yahooAdClicks += 1

            // Uses the flag computed before the reset, so a click that opened a new window never
            // fires the event; it needs five clicks inside one window.
            if (firstClickIsLessThanLimit && settingsPresenter.yahooAdClicks >= 5) {
                settingsPresenter.yahooAdClicks = 0
                settingsPresenter.yahooAdDayPeriod = now
                FirebaseAnalytics.getInstance(context).logEvent("yahoo_ad_click", args)
            }

            // Attribution event: a CLICK_AD Branch event whose single content item carries the ad
            // id and the final click URL.
            val buo = BranchUniversalObject()
                    .setTitle("adp_ad_click")

            val adClickMeta = ContentMetadata()
                    .addCustomMetadata("ad_id", adId.toString())
                    .addCustomMetadata("ad_click_url", clickUrl)
                    .setContentSchema(BranchContentSchema.COMMERCE_PRODUCT)

            buo.contentMetadata = adClickMeta

            val clickEvent = BranchEvent(BRANCH_STANDARD_EVENT.CLICK_AD)
                    .addContentItems(buo)

            clickEvent.logEvent(context)

            Timber.v("AdpAdUnit clickUrl: $clickUrl")

            // The explicit BrowserActivity class picks the target activity; the action and the URL
            // in data are what that activity receives.
            val intent = Intent(LauncherApp.application, BrowserActivity::class.java).apply {
                action = "com.myhomescreen.messenger.home.emoji.lite.action.BROWSER"
                data = Uri.parse(clickUrl)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Appends params the same way performClick does, requesting the original URL if parsing fails,
     * then fires an asynchronous GET; params default to none, as recordImpression uses it.
     */
    private fun recordImpressionFromUrl(url: String, params: Map<String, String> = mapOf()) {
        @Suppress("NAME_SHADOWING") var url = url

        if (!params.isEmpty()) {
            try {
                val uri = Uri.parse(url)
                val builder = uri.buildUpon()
                for ((key, value) in params) {
                    builder.appendQueryParameter(key, value)
                }
                url = builder.build().toString()
            } catch (e: Exception) {
                Timber.e("There was an issue in trying to parse an impression url as a URI, skipping appending additional params. (url = $url)")
            }
        }

        val client = manager.client
        client.get(LauncherApp.application, url, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                // The manager hears of the impression only on an HTTP success, so a failed request
                // is never recorded as seen.
                manager.recordImpression(this@AdpAdUnit)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                // A null error is reported as the text "null", since toString on a null value
                // yields that string.
                Utils.trackEvent("adp_impression_request_failure", null, mapOf("adId" to adId.toString(),
                        "code" to statusCode.toString(),
                        "error" to error?.javaClass?.simpleName.toString()), false)
            }
        })
    }

    /**
     * Does nothing when impressionUrl is null; the request and its callback use the manager field
     * rather than the _manager argument.
     */
    override fun recordImpression(_manager: AdManager) {
        impressionUrl?.let {
            recordImpressionFromUrl(it)
        }
    }

    /**
     * The whole layout goes into an AdUnitAdView holding this unit and the manager; a click
     * listener is set only on a view tagged callToActionView, whose text becomes this unit's
     * callToAction.
     */
    override fun wrapView(context: Context, view: View, adManager: AdManager): View {
        val wrapper = AdUnitAdView(context)
        wrapper.adUnit = this
        wrapper.adManager = adManager
        wrapper.addView(view, MATCH_PARENT, WRAP_CONTENT)

        var callToAction: Button? = null

        var positionText: TextView? = null
        view.findViewWithTag<Button>("callToActionView")?.let {
            callToAction = it
            it.text = this.callToAction
        }
        view.findViewWithTag<TextView>("positionTextView")?.let {
            positionText = it
            type = AdUnit.Type.EMAIL_AD
        }
        // When a position label exists it is tracked before performClick, so the inbox event names
        // the slot that was tapped.
        callToAction?.setOnClickListener {
            positionText?.let { positionName ->
                Timber.d("Ad unit clicked ${positionName.text}")
                Utils.trackEvent("mh_inbox_ad_clicked", positionName.text.toString())
            }

            performClick(context)
        }
        return wrapper
    }

    companion object {
        /**
         * Returns null both for a missing key and for a JSON null, e.g. {"Body": null} gives null
         * rather than the text "null".
         */
        fun optString(json: JSONObject, key: String): String? {
            // Using optString is bad, since the server may return "null" explicitly.
            return if (!json.isNull(key)) json.optString(key, null) else null
        }
    }
}
