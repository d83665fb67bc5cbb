/*
 * Holds one native ad that kotlinx.serialization decodes from keys such as Keyword, AdId and
 * EmailContent, with every field optional and null by default. A click opens the inherited click
 * URL, and an impression posts tracking JSON; each path then notifies the optional listener.
 * Equality, hashing and toString cover only the five constructor fields.
 */
package com.rm.adsconfig.adp.nativead

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import com.rm.adsconfig.AdListener
import com.rm.adsconfig.NetworkUtility
import com.rm.adsconfig.Result
import com.rm.adsconfig.adp.AdpAd
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AdpNativeUnit(
    @SerialName("Keyword") private val keyword: String? = null,
    @SerialName("AdId") private val adId: Int? = null,
    @SerialName("EmailContent") val emailContent: NativeEmailContent? = null,
    @SerialName("PrimaryTag") private val tag: String? = null,
    @SerialName("ImageUrl") val imageUrl: String? = null
) : AdpAd() {
    // Only set when deserialized with a contextual serializer
    @Contextual
    private val adListener: AdListener? = null

    /**
     * Sends an ACTION_VIEW intent for the click URL. If no app handles it, startActivity throws
     * ActivityNotFoundException and onAdClicked is never reached.
     */
    override fun performClick(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(clickUrl)
        context.startActivity(intent)
        adListener?.onAdClicked()
        clickUrl.toString()
    }

    /**
     * Posts the tracking body, serialized by Gson, to the impression URL. Only a Result.Success
     * notifies the listener.
     */
    override suspend fun recordImpression() {
        val networkUtility = NetworkUtility()
        val response =
            networkUtility.post(
                postTrackingMeta?.postImpressionUrl,
                Gson().toJson(postTrackingMeta?.postBody),
                "AdpNativeManager",
                "Successfully sent impression",
                "Failed to send impression"
            )
        if (response is Result.Success) {
            adListener?.onAdImpression()
        }
    }

    /**
     * The listener and inherited members are ignored, so units decoded from the same JSON are
     * equal whatever listener they carry.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdpNativeUnit) return false
        return keyword == other.keyword &&
                adId == other.adId &&
                emailContent == other.emailContent &&
                tag == other.tag &&
                imageUrl == other.imageUrl
    }

    /**
     * Folds the fields in equals order with multiplier 31 and null as 0; with only keyword set
     * (hash h) the result is h * 31^4.
     */
    override fun hashCode(): Int {
        var result = keyword?.hashCode() ?: 0
        result = 31 * result + (adId?.hashCode() ?: 0)
        result = 31 * result + (emailContent?.hashCode() ?: 0)
        result = 31 * result + (tag?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AdpNativeUnit(keyword=$keyword, adId=$adId, emailContent=$emailContent, tag=$tag, imageUrl=$imageUrl)"
    }
}
