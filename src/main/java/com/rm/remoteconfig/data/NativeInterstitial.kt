/*
 * Serializable model of a remote config entry, with optional metadata and a nested ConfigData
 * block; defaults let absent keys decode.
 */
package com.rm.remoteconfig.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeInterstitial(
    private val configName: String? = null,
    private val lastUpdatedTime: String? = null,
    val clientRefreshInterval: Long? = 1800000,
    private val configData: ConfigData? = null
) {
    /**
     * No field here has a default, so each key must be present whenever configData is decoded.
     */
    @Serializable
    data class ConfigData(
        private val appViewInterstitialSwitch: Long,
        private val appViewInterstitialBuildEndpoint: String,
        private val appViewInterstitialEndpoint: String,
        private val clientCacheInterval: Long,
    )
}
