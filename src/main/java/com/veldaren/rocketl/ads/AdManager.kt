package com.veldaren.rocketl.ads

import com.loopj.android.http.AsyncHttpClient

/** Fetches ads for one placement and hands them to an [AdCallback]; records their impressions. */
abstract class AdManager {

    interface AdCallback {
        fun onAdFetched(ad: AdUnit)
        fun onAdError(t: Throwable)
    }

    /** Told of each impression this manager records. */
    interface ImpressionFilter {
        fun filter(placement: AdPlacement?)
    }

    /** The HTTP client for the ad server's tracking URLs. */
    val client = AsyncHttpClient()
    protected var filter: ImpressionFilter? = null

    fun setImpressionFilter(filter: ImpressionFilter) {
        this.filter = filter
    }

    open fun getAdUnitId(placement: Placement): String? = null

    abstract fun getAd(callback: AdCallback)

    open fun recordImpression(adUnit: AdUnit) {}

    open fun destroy() {}
}
