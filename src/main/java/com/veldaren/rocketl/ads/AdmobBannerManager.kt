/*
 * Looks up the AdMob banner unit id for one Placement from string resources.
 */
package com.veldaren.rocketl.ads

import android.content.Context

import com.myhomescreen.messenger.home.emoji.lite.R

class AdmobBannerManager(
    private val context: Context,
    private var placement: Placement
) {

    fun getAdUnitId(): String {
        val resources = context.resources
        // Only these four placements have ids; any other placement yields an empty string.
        return when (placement) {
            Placement.SEARCH -> resources.getString(R.string.admob_search_unit_id)
            Placement.NOTIFICATION_PANEL -> resources.getString(R.string.admob_notif_panel_unit_id)
            Placement.NEWS_TAB -> resources.getString(R.string.admob_news_tab_unit_id)
            Placement.APPS_DRAWER -> resources.getString(R.string.admob_apps_drawer_unit_id)
            else -> ""
        }
    }

}
