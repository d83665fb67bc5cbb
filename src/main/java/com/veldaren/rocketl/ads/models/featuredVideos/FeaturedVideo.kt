package com.veldaren.rocketl.ads.models.featuredVideos

import com.google.gson.annotations.SerializedName
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem

/** A video of the featured playlist. */
class FeaturedVideo(val id: String, val title: String?, @SerializedName("thumbnail_url") val thumbnail: String?) : FeedItem

/** The playlist answer: its videos under "list". */
class DailyMotionResponse(@SerializedName("list") val videos: List<FeaturedVideo>)
