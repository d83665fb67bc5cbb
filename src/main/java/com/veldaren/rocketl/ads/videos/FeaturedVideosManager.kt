/*
 * Builds a Retrofit client, with Gson conversion into DailyMotionResponse, for the feed server's
 * featured video playlist.
 */
package com.veldaren.rocketl.ads.videos

import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.ads.FeaturedContentManager
import com.veldaren.rocketl.ads.models.featuredVideos.DailyMotionResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/** The featured videos of the feed server: GET <server>/videos?playlist=P. */
object FeaturedVideosManager {
    interface Api {
        @GET("videos")
        suspend fun getFeaturedVideosPlaylist(@Query("playlist") playlist: String): DailyMotionResponse
    }

    /**
     * Each call builds a new client. Trailing slashes are trimmed and exactly one is added,
     * because Retrofit needs the base URL to end in a slash.
     */
    @JvmStatic
    fun getApi(): Api = Retrofit.Builder()
        .baseUrl(FeaturedContentManager.serverUrl(LauncherApp.application).trimEnd('/') + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(Api::class.java)
}
