package com.veldaren.rocketl.customcontent.sms.ads

import android.content.Context
import com.veldaren.rocketl.ads.AdmobInterstitialManager
import com.veldaren.rocketl.ads.Placement
import java.lang.ref.WeakReference

/** The interstitial shown on the way back from a chat to the inbox (test group "outside_chat"). */
object InboxChatAdMobLoader {
    /** Set by the chat screen when the user leaves it with back. */
    var pressedBackInChat = false
    private var manager: AdmobInterstitialManager? = null

    fun fetchAd(context: Context) {
        manager = AdmobInterstitialManager(WeakReference(context), Placement.UNIQUE_CONTENT).apply { load() }
    }

    fun showAd() {
        manager?.show()
    }
}
