/*
 * Picks the flash camera once, at construction. It then mirrors that camera's torch state in
 * torchIsOn from CameraManager callbacks rather than from its own requests, so changes made
 * elsewhere show too. The callback is registered on creation and stays until destroyTorchReceiver
 * is called.
 */
package com.veldaren.rocketl.notifications

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import timber.log.Timber

/** Turns the flash of the first camera that has one on and off, and reports its torch mode. */
@RequiresApi(Build.VERSION_CODES.M)
class TorchController(context: Context, private val onTorchEvent: OnTorchEvent) {

    interface OnTorchEvent {
        fun onTorchModeChanged(isTorchOn: Boolean)
    }

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Null when no camera reports a flash; setTorchMode then does nothing and no callback passes
     * the id check.
     */
    private val cameraId: String? = cameraManager.cameraIdList.firstOrNull {
        cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
    }
    var torchIsOn = false
        private set

    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(id: String, enabled: Boolean) {
            // Callbacks arrive for every camera, so those for other cameras are dropped here.
            if (id != cameraId) return
            torchIsOn = enabled
            onTorchEvent.onTorchModeChanged(enabled)
        }
    }

    init {
        // The main looper makes listeners run on the UI thread. On registration the system reports
        // the current mode of each camera, so torchIsOn is synced at once.
        cameraManager.registerTorchCallback(torchCallback, Handler(Looper.getMainLooper()))
    }

    /**
     * This only sends the request; torchIsOn changes when the callback confirms it. Access errors,
     * such as the camera being in use, are logged and leave the state unchanged.
     */
    fun setTorchMode(on: Boolean) {
        try {
            cameraId?.let { cameraManager.setTorchMode(it, on) }
        } catch (e: CameraAccessException) {
            Timber.e(e)
        }
    }

    fun destroyTorchReceiver() = cameraManager.unregisterTorchCallback(torchCallback)
}
