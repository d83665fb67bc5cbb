package com.veldaren.rocketl.ads

import android.app.Activity
import com.myhomescreen.messenger.home.emoji.lite.R

/** The AdMob interstitial unit of a placement; null where the placement has none. */
class AdmobInterstitialManagerUtils(private val activity: Activity) {
    fun getAdUnitId(placement: Placement): String? = when (placement) {
        Placement.WALKTHROUGH -> activity.getString(R.string.admob_walkthrough_interstitial_unit_id)
        Placement.UNIQUE_CONTENT -> activity.getString(R.string.admob_inbox_interstitial_unit_id)
        else -> null
    }
}
