/*
 * Hosts a ViewPager of ad feed category pages, built the first time the view is attached, and
 * passes activity results, permission results and "shown" calls on to the fragment of the current
 * page. Each attach resets a flag so that the next draw logs one impression. The pager adapter
 * takes its fragment manager from the context cast to AppCompatActivity, so the view must be
 * created with such an activity. Callers must route request codes 122 and 100 here, and these are
 * dropped until the pager exists.
 */
package com.veldaren.rocketl.views.adfeed

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.adfeed.adapters.AdFeedPagerAdapter
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment

import timber.log.Timber

class AdFeedView(context: Context, private val openSource: Placement, private val categories: List<String>, private var topic: String?) : LinearLayout(context) {
    private var viewPager: ViewPager? = null
    var adFeedPagerAdapter: AdFeedPagerAdapter? = null
    /**
     * Reset on every attach and set on the first draw after it.
     */
    private var impressionTracked = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // viewPager stays null until the view is first attached, so the result handlers below skip
        // the fragment before then. A later attach keeps the layout and pager already built.
        if (viewPager == null) init()
        // Clearing this on every attach lets a view that is detached and re-attached log a new
        // impression.
        impressionTracked = false
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Sends one impression event per attach, on its first draw pass, tagged with the placement's location.
        if (!impressionTracked) {
            impressionTracked = true
            Utils.trackEvent("app_impression", openSource.location)
        }
    }

    // Request code 122 is forwarded to the fragment of the current page
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        var handledActivityResult = false
        if (requestCode == 122) {
            val pager = viewPager
            if (pager != null) {
                // getItem with the pager's current index picks the fragment of the visible page.
                val adFeedFragment = adFeedPagerAdapter?.getItem(pager.currentItem) as AdFeedFragment
                adFeedFragment.handleActivityResult(requestCode, resultCode, data)
            }
            // The result counts as handled for code 122 even when no pager exists yet, so the
            // caller treats it as consumed.
            handledActivityResult = true
        }
        return handledActivityResult
    }

    // Request code 100 is forwarded to the fragment of the current page
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 100) {
            val pager = viewPager
            if (pager != null) {
                val adFeedFragment = adFeedPagerAdapter?.getItem(pager.currentItem) as AdFeedFragment
                adFeedFragment.handleRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    fun onAdFeedShown() {
        val pager = viewPager
        if (pager != null) {
            try {
                val adFeedFragment = adFeedPagerAdapter?.getItem(pager.currentItem) as AdFeedFragment
                adFeedFragment.onAdFeedViewShown()
                // Focus goes to the search field only for the two search placements, only when the
                // field exists, and not when the topic is "cvhealth".
                if (openSource === Placement.SEARCH || openSource === Placement.HOME_BUTTON_SEARCH) {
                    if (adFeedFragment.view!!.findViewById<View>(com.veldaren.rocketl.R.id.qsbAutoCompleteTextView) != null && topic != "cvhealth") {
                        adFeedFragment.view!!.findViewById<AutoCompleteTextView>(com.veldaren.rocketl.R.id.qsbAutoCompleteTextView).requestFocus()
                    }
                }
            } catch (e: Exception) {
                // Any failure in this block, such as a fragment whose view isn't created yet, is
                // logged and the call returns normally.
                Timber.e(e)
            }
        }
    }

    private fun init() {
        Timber.tag("AdFeedView")
        inflate(this, R.layout.layout_ad_feed, true)
        initViews()
    }

    private fun initViews() {
        viewPager = findViewById<ViewPager>(R.id.viewpager_ad_feed)
        // The context must be an AppCompatActivity, or this cast throws while the view is being
        // attached.
        adFeedPagerAdapter = AdFeedPagerAdapter((context as AppCompatActivity).supportFragmentManager, openSource, categories, topic)
        viewPager?.adapter = adFeedPagerAdapter
        // The pager opens on the last category. With five categories it starts at index 4.
        viewPager?.currentItem = categories.size - 1
        // Placements are compared by location, so any placement sharing the weather tab's location
        // also hides the top bar.
        if (openSource.location == Placement.WEATHER_TAB.location) {
            findViewById<View>(R.id.view_top_bar_ad_feed).visibility = GONE
        }
    }

    private fun inflate(parent: ViewGroup, layoutId: Int, attachToRoot: Boolean): View {
        // With attachToRoot true, the layout is added to this view and the returned view is the
        // parent itself.
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, attachToRoot)
    }
}
