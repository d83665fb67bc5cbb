/*
 * Adapts NativeInterstitialManager's listener events to a mediation custom event listener, passing
 * each event straight through.
 */
package com.veldaren.rocketl.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import com.veldaren.rocketl.ads.nativeAds.NativeInterstitialManager

/** Hands the app's interstitial events on to AdMob mediation. */
class NativeInterstitialEventForwarder(private val listener: CustomEventInterstitialListener) : NativeInterstitialManager.AdListener {
    override fun onAdLoaded() = listener.onAdLoaded()

    /**
     * A load failure becomes an AdError with code 3 and the throwable's message; a null message
     * becomes the text null.
     */
    override fun onAdFailedToLoad(t: Throwable) = listener.onAdFailedToLoad(AdError(3, "${t.message}", "com.veldaren.rocketl"))

    override fun onAdOpened() = listener.onAdOpened()

    override fun onAdClicked() = listener.onAdClicked()

    override fun onAdClosed() = listener.onAdClosed()
}
