/*
 * Serializable holder for one optional string field, which is null when absent from the input.
 */
package com.rm.adsconfig.adp

import kotlinx.serialization.Serializable

@Serializable
data class Body(
    val E: String? = null
)
