// Stand-in for Google Mobile Ads mediation custom events (not served): the interfaces AdMob loads a custom event through.
package com.google.android.gms.ads.mediation.customevent

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdRequest

interface CustomEventInterstitialListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdError)
    fun onAdOpened()
    fun onAdClicked()
    fun onAdClosed()
}

interface CustomEventInterstitial {
    fun requestInterstitialAd(context: Context, listener: CustomEventInterstitialListener, serverParameter: String?,
                              mediationAdRequest: MediationAdRequest, bundle: Bundle?)
    fun showInterstitial()
    fun onDestroy()
    fun onPause()
    fun onResume()
}
