package com.veldaren.rocketl.ads.videos

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** Plays a featured video (extra "id") in the video site's embedded player. */
class DailyMotionPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        intent.getStringExtra("id")?.let { webView.loadUrl("https://www.dailymotion.com/embed/video/$it?autoplay=1") }
    }
}
