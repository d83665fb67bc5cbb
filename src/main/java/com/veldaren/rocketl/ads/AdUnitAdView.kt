/*
 * Records an ad impression and wires click handling when this view is attached to a window, using
 * the adUnit and adManager set on it beforehand. When LauncherUtils.isAccessLauncher() is true and
 * the context is a MainLauncher, the launcher's shouldRecordImpression() decides whether to
 * record. Otherwise only an AdpAdManager records anything. Inbox-tab impressions are skipped while
 * MainLauncher's flag is off, and repeats are filtered through a process-wide cache keyed by
 * headline and the text of a child tagged "positionTextView".
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils

import timber.log.Timber

class AdUnitAdView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0): FrameLayout(context, attrs, defStyle, defStyleRes) {

    var adUnit: AdUnit? = null
    var adManager: AdManager? = null
    /**
     * Read only in onAttachedToWindow, so a change takes effect on the next attach.
     */
    var overrideClicks = true

    /**
     * The cache is shared by every instance for the life of the process, and nothing here removes
     * entries.
     */
    companion object {
        // position texts already recorded as impressions, keyed by ad headline
        private val inboxEmailAdsComparatorCache = HashMap<String, ArrayList<String>>()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With no manager no impression is recorded, but the click listener below is still
        // installed.
        if(adManager != null) {
            val context = context
            if(LauncherUtils.isAccessLauncher() && context is MainLauncher) {
                if (context.shouldRecordImpression() ){
                    adUnit?.recordImpression(adManager!!)
                }
            } else {
                // prevents inbox tab ad impressions being recorded when InboxView is not visible
                try {
                    // The labelled run lets the inbox check leave the block early; on this path
                    // any other manager type records nothing.
                    if (adManager is AdpAdManager) run recording@{
                        if(!MainLauncher.recordInboxTabPlacementImpressionFlag) {
                            if((adManager!! as AdpAdManager).placement.location == "inbox_tab_placement") {
                                Timber.i("InboxView invisible no inbox_tab_placement impressions be recorded")
                                return@recording
                            }
                        }
                        val sip =  SettingsItemPresenter.getInstance(context)
                        val positionTextView = findViewWithTag<TextView>("positionTextView")
                        // Example: if the cache holds "Sale" -> ["3"] and the position text is
                        // "3", this is true and the view does not count as new.
                        val isSameHeadlineSameContent =
                            inboxEmailAdsComparatorCache[adUnit?.headline.toString()]?.contains(
                                positionTextView!!.text.toString()
                            ) == true
                        // only content not yet recorded for this headline, and not shown on resume, counts as new
                        val isNewContent =
                            !isSameHeadlineSameContent && !SMSInboxView.contentShownOnResume
                        if (isNewContent) {
                            if (positionTextView != null) {
                                if (sip.isMessengerContentShownOnce()) {
                                    val param = HashMap<String, String>()
                                    param["headline"] = "${adUnit?.headline}"
                                    param["adId"] = "${adUnit?.adId}"
                                    Utils.trackEvent(
                                        "mh_inbox_ad_impression",
                                        positionTextView.text.toString(),
                                        param
                                    )
                                }
                            }
                        }

                        // A view without a position child always records here; one with it records
                        // only when messenger content has been shown once and the content is new.
                        if((positionTextView != null && sip.isMessengerContentShownOnce() &&
                                    isNewContent) || positionTextView == null) {
                            // track the impression only for content not yet recorded for this headline
                            Timber.i("Recording Impression for: ${adUnit?.headline}")
                            adUnit?.recordImpression(adManager!!)
                            // Only inbox-tab placements are added to the cache, so other
                            // placements can record again on each attach.
                            if((adManager!! as AdpAdManager).placement.location == "inbox_tab_placement") {
                                var list = inboxEmailAdsComparatorCache[adUnit?.headline.toString()]
                                if(list == null) {
                                    list = ArrayList()
                                    list.add(positionTextView!!.text.toString())
                                } else {
                                    list.add(positionTextView!!.text.toString())
                                }
                                inboxEmailAdsComparatorCache[adUnit?.headline.toString()] = list!!
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception is printed and swallowed, so the click setup below still runs.
                    e.printStackTrace()
                }
            }
        } else {
            Timber.e("AdManager not set. You must set an AdManager to trigger Impressions")
        }

        if(overrideClicks) {
            // The listener reads adUnit at click time, and each attach replaces the previous
            // listener.
            this.setOnClickListener { adUnit?.performClick(context) }
        }
    }
}
