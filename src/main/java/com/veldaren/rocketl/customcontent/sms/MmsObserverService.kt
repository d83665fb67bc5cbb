package com.veldaren.rocketl.customcontent.sms

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.veldaren.rocketl.base.BaseBoundService

/** Watches the phone's MMS store and tells its callback when an MMS arrives. */
class MmsObserverService : BaseBoundService() {
    interface Callback {
        fun onMmsReceived()
    }

    private var callback: Callback? = null
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            callback?.onMmsReceived()
        }
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    override fun onCreate() {
        super.onCreate()
        contentResolver.registerContentObserver(Uri.parse("content://mms"), true, observer)
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(observer)
        super.onDestroy()
    }
}
