package com.veldaren.rocketl.customcontent.sms.ads

import timber.log.Timber

/** The interstitial between inbox and chat. (Smallest form: the inbox, issue 6, loads it.) */
object InboxChatAdMobLoader {
    var pressedBackInChat = false

    fun showAd() {
        Timber.d("inbox chat interstitial requested")
    }
}
