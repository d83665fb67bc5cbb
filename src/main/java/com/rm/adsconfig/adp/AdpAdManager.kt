/*
 * Defines an ad loader with a suspending load call and a callback interface that reports either a
 * loaded ad of any type or an error code.
 */
package com.rm.adsconfig.adp

import com.rm.adsconfig.AdErrorCode

abstract class AdpAdManager {
    abstract suspend fun loadAd(
        adId: Int? = 1,
        key: String? = null,
        params: Map<String, String>? = null
    )

    interface AdManagerCallback {
        fun <T> onAdsLoaded(ad: T)
        fun onAdsFailedToLoad(errorCode: AdErrorCode)
    }

}
