/*
 * Reads the active network from ConnectivityManager on each broadcast rather than from the intent,
 * and maps it to exactly one of three callbacks.
 */
package com.veldaren.rocketl.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/** Tells its listener which network is active after each connectivity change. */
class ConnectivityBroadcastReceiver(private val onConnectivityEvent: OnConnectivityEvent) : BroadcastReceiver() {

    interface OnConnectivityEvent {
        fun onMobileActive()
        fun onWifiActive()
        fun onNetworkDisabled()
    }

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null and falls to else, as do other types such as Ethernet, so
        // those are reported as disabled.
        when (cm.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_MOBILE -> onConnectivityEvent.onMobileActive()
            ConnectivityManager.TYPE_WIFI -> onConnectivityEvent.onWifiActive()
            else -> onConnectivityEvent.onNetworkDisabled()
        }
    }
}
