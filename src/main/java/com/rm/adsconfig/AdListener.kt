/*
 * Callbacks for a user's click on an ad and for its impression.
 */
package com.rm.adsconfig

interface AdListener {
    fun onAdClicked()
    fun onAdImpression()
}
