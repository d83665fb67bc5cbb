/*
 * Holds one item of featured content for feeds and search results, either built empty or filled
 * from a server JSON object. translateArticle later rewrites title and description into the
 * current language for one specific display URL, passing the non-null fields to
 * Utils.translateTextToCurrentLanguage and writing the results back in its callback.
 */
package com.veldaren.rocketl.ads

import com.veldaren.rocketl.localsearch.base.SearchFeedItem
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

import org.json.JSONObject

open class FeaturedContent : FeedItem, SearchFeedItem {

    open var contentId: String = ""
    open var imageUrl: String? = null
    open var title: String? = null
    open var clickUrl: String? = null
    open var impressionUrl: String? = null
    open var date: String? = null
    open var displayUrl: String? = null
    open var description: String? = null

    constructor() {}

    /**
     * JSONObject.optString yields an empty string for a missing key, so every field set here is
     * non-null afterwards.
     */
    constructor(json: JSONObject) {
        contentId = json.optString("ContentId")
        imageUrl = json.optString("ImageUrl")
        title = json.optString("Title")
        clickUrl = json.optString("ClickUrl")
        impressionUrl = json.optString("ImpressionUrl")
        date = json.optString("Date")
        description = json.optString("Description")
        displayUrl = json.optString("DisplayUrl")
    }

    /**
     * Throws NullPointerException if displayUrl is null, as after the no-argument constructor; any
     * other display URL leaves the text untouched.
     */
    fun translateArticle() {
        if (displayUrl!!.equals("good find guru", ignoreCase = true)) {
            // After the JSON constructor title and description are both non-null, so this branch
            // is the one taken; results map back by position, first to title and last to
            // description.
            if (title != null && description != null) {
                val titleAndDescription = arrayOf(title!!, description!!)
                Utils.translateTextToCurrentLanguage(titleAndDescription) { translatedText ->
                    title = translatedText.first()
                    description = translatedText.last()
                }
            } else if (title == null && description != null) {
                val descriptionArray = arrayOf(description!!)
                Utils.translateTextToCurrentLanguage(descriptionArray) { translatedText ->
                    description = translatedText.first()
                }
            } else if (title != null && description == null) {
                val titleArray = arrayOf(title!!)
                Utils.translateTextToCurrentLanguage(titleArray) { translatedText ->
                    title = translatedText.first()
                }
            }
        }
    }
}
