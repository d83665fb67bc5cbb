/*
 * Places a fetched ad into the container of an inbox ad row, or hides that container when loading
 * fails. The adapter creates one instance per ad-row bind and passes it the placeholder view that
 * it adds to the container. The ad source then calls one of the two methods.
 */
package com.veldaren.rocketl.customcontent.sms.inbox

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdMediationManager
import com.veldaren.rocketl.ads.AdUnit

import timber.log.Timber

class SmsInboxAdCallback(
        private val vh: RecyclerView.ViewHolder, private val adapter: SmsInboxAdapter, private val view: View,
        private val adMediationManager: AdMediationManager, private val loadingIndicator: ProgressBar?) : AdManager.AdCallback {
    /**
     * The holder must be an AdmobNativeAdHolder, or construction throws ClassCastException.
     */
    val adContainer: FrameLayout? = (vh as SmsInboxAdapter.AdmobNativeAdHolder).container

    override fun onAdFetched(ad: AdUnit) {
        val context = adapter.mContext.get() ?: return
        val wrapperView = ad.wrapView(context, view, adMediationManager)
        wrapperView.startAnimation(AnimationUtils.loadAnimation(adapter.mContext.get(), R.anim.fadein))
        loadingIndicator?.visibility = View.GONE
        wrapperView.visibility = View.VISIBLE
        // Clearing first removes the placeholder and any earlier ad, so the row holds only this
        // wrapper.
        adContainer?.removeAllViews()
        Timber.d("Adding ad " + ad.adId + " to container " + adContainer?.id)
        adContainer?.addView(wrapperView)
    }

    override fun onAdError(t: Throwable) {
        Timber.e(t)
        t.printStackTrace()
        adContainer?.visibility = View.GONE
        adContainer?.removeView(view)
    }

}
