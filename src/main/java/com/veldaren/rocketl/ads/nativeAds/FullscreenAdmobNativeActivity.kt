/*
 * Shows a native ad on a screen of its own. The ad is handed over through the companion's static
 * fields: the caller sets nativeAd, and optionally adManager, before starting the activity.
 */
package com.veldaren.rocketl.ads.nativeAds

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdUnit

/** Shows the walkthrough's fetched native ad on a screen of its own, once; back closes it. */
class FullscreenAdmobNativeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an ad the activity finishes at once. Taking the ad and clearing the field means
        // a recreated activity finds no ad and closes.
        val ad = nativeAd ?: return finish()
        nativeAd = null
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { tag = "headlineView"; textSize = 22f })
            addView(TextView(context).apply { tag = "advertiserView"; textSize = 22f })
            addView(TextView(context).apply { tag = "bodyView" })
            addView(Button(context).apply { tag = "callToActionView" })
        }
        // The companion's adManager, when set, is passed to wrapView in place of the ad's own
        // manager.
        setContentView(ad.wrapView(this, content, adManager ?: ad.manager))
    }

    companion object {
        var nativeAd: AdUnit? = null
        var adManager: AdManager? = null
        var yahooInterstitialManager: NativeInterstitialManager? = null
    }
}
