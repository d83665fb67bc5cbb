/*
 * Base for ad entries shown in the search feed. Subclasses fill the shared nullable content
 * fields, and wrapView builds the displayed view from them. The no-argument recordImpression
 * forwards to the subclass hook with the manager passed at construction.
 */
package com.veldaren.rocketl.ads

import android.content.Context
import android.view.View
import com.google.android.gms.ads.MediaContent
import com.veldaren.rocketl.localsearch.base.SearchFeedItem

abstract class AdUnit(val manager: AdManager)  : SearchFeedItem {

    enum class Type {
        ADMOB,
        ADP,
        FACEBOOK,
        EMAIL_AD
    }

    /**
     * Defaults to ADMOB; a subclass must set its own value, as AdMobAdUnit does in its init block.
     */
    open var type: Type = Type.ADMOB

    var headline: String? = null
    var hotspot: String? = null
    var body: String? = null
    var subject: String? = null
    var advertiser: String? = null
    var callToAction: String? = null
    var imageUrl: String? = null
    var advertiserIconUrl: String? = null
    var store: String? = null
    val price: String? = null
    var mediaContent: MediaContent? = null

    var htmlOverride: String? = null
    var adId: String? = null

    abstract fun wrapView(context: Context, view: View, adManager: AdManager): View

    abstract fun performClick(context: Context)

    fun recordImpression() {
        recordImpression(manager)
    }

    abstract fun recordImpression(manager: AdManager)
}
