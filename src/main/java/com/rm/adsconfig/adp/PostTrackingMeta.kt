/*
 * Serializable tracking data whose keys Body, ImpressionURL and ClickURL map to properties with
 * other names; any key missing from the input leaves its property null.
 */
package com.rm.adsconfig.adp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostTrackingMeta(
    @SerialName("Body")
    val postBody: Body? = null,
    @SerialName("ImpressionURL")
    val postImpressionUrl: String? = null,
    @SerialName("ClickURL")
    val postClickUrl: String? = null,
)
