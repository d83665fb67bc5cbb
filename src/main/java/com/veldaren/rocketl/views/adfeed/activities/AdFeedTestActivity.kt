/*
 * Shows an AdFeedView in a test screen, using the news tab placement, five fixed categories and no
 * topic, inside a frame layout. The view builds its pager once this frame attaches it.
 */
package com.veldaren.rocketl.views.adfeed.activities

import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.views.adfeed.AdFeedView

class AdFeedTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_ad_feed)
        // The pager opens on the last entry, "Trending", at index 4.
        val categories = listOf("Top", "Technology", "News", "Global", "Trending")
        val adFeedView = AdFeedView(this, Placement.NEWS_TAB, categories, null)
        findViewById<FrameLayout>(com.veldaren.rocketl.R.id.frameLayout_activity_dummy_ad_feed).addView(adFeedView)
    }
}
