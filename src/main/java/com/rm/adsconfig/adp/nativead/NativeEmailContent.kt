/*
 * Holds the email-style text of a native ad. headline is read from the From key and callToAction
 * from CTA. Subject, AdvertiserUrl and Hotspot are decoded into private fields that count only
 * toward equality, hashing and toString.
 */
package com.rm.adsconfig.adp.nativead

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class NativeEmailContent(
    @SerialName("From") val headline: String? = null,
    @SerialName("Subject") private val subject: String? = null,
    @SerialName("Body") val body: String? = null,
    @SerialName("AdvertiserUrl") private val advertiserUrl: String? = null,
    @SerialName("Hotspot") private val hotspot: String? = null,
    @SerialName("CTA") val callToAction: String? = null
) {
    /**
     * Compares all six fields, including the private ones, so two contents that differ only in
     * their hotspot are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NativeEmailContent) return false
        return headline == other.headline &&
                subject == other.subject &&
                body == other.body &&
                advertiserUrl == other.advertiserUrl &&
                hotspot == other.hotspot &&
                callToAction == other.callToAction
    }

    /**
     * Uses the same 31-multiplier fold as AdpNativeUnit over six fields; with only headline set
     * (hash h) the result is h * 31^5.
     */
    override fun hashCode(): Int {
        var result = headline?.hashCode() ?: 0
        result = 31 * result + (subject?.hashCode() ?: 0)
        result = 31 * result + (body?.hashCode() ?: 0)
        result = 31 * result + (advertiserUrl?.hashCode() ?: 0)
        result = 31 * result + (hotspot?.hashCode() ?: 0)
        result = 31 * result + (callToAction?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "NativeEmailContent(headline=$headline, subject=$subject, body=$body, advertiserUrl=$advertiserUrl, hotspot=$hotspot, callToAction=$callToAction)"
    }
}
