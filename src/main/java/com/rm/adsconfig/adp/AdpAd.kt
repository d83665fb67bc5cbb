/*
 * Serializable base for an ad that holds a click URL and tracking metadata, both null by default;
 * subclasses implement click handling and suspending impression recording.
 */
package com.rm.adsconfig.adp

import android.content.Context
import kotlinx.serialization.Serializable

@Serializable
abstract class AdpAd {
    val clickUrl: String? = null
    val postTrackingMeta: PostTrackingMeta? = null

    abstract fun performClick(context: Context)

    abstract suspend fun recordImpression()
}
