/*
 * Holds app settings decoded from JSON: the non-null vals must appear in the input, while the
 * nullable vars default to null and are filled in afterwards.
 */
package com.rm.coreconfig

import kotlinx.serialization.Serializable

@Serializable
data class Config(val app: App) {
    @Serializable
    data class App(
        val applicationId: String,
        var pubId: String? = null,
        var uuid: String? = null,
        var userClass: String? = null,
        var device: String? = null,
        var apiLevel: String? = null,
        var versionCode: Int? = null,
        var versionName: String? = null,
        val trackingName: String,
        val productId: String,
        val homeUrl: String,
        val searchUrl: String
    )
}
