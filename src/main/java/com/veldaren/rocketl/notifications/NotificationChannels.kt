/*
 * Builds channel objects with fixed ids, names and importance. Nothing is registered here, and
 * each call returns a new object, which the caller must pass to
 * NotificationManager.createNotificationChannel before posting on that id.
 */
package com.veldaren.rocketl.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/** The app's notification channels; callers register the one they post on. */
@RequiresApi(Build.VERSION_CODES.O)
object NotificationChannels {
    /**
     * Notifications are posted under these ids. Changing one creates a separate channel and leaves
     * the old one on the device.
     */
    const val INCOMING_MESSAGE_ID = "incoming_message"
    const val DEFAULT_LAUNCHER_ID = "default_launcher"
    const val OTHER_LAUNCHER_INSTALLED_ID = "other_launcher_installed"
    const val QUICK_SETTINGS_ID = "quick_settings"
    /**
     * These are not const, unlike the ids above, so Java callers read them through getters on the
     * object instance.
     */
    val BOARD_NOTIFICATION_ID = "board_notification"
    val FIREBASE_ID = "push_messages"

    /**
     * High importance lets message notifications make sound and appear as heads-up.
     */
    fun incomingMessageChannel(): NotificationChannel? =
        NotificationChannel(INCOMING_MESSAGE_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)

    /**
     * Low importance shows the notification without sound.
     */
    fun defaultLauncherChannel() =
        NotificationChannel(DEFAULT_LAUNCHER_ID, "Default launcher", NotificationManager.IMPORTANCE_LOW)

    fun otherLauncherInstalledChannel() =
        NotificationChannel(OTHER_LAUNCHER_INSTALLED_ID, "Other launchers", NotificationManager.IMPORTANCE_DEFAULT)

    fun quickSettingsChannel() =
        NotificationChannel(QUICK_SETTINGS_ID, "Quick settings", NotificationManager.IMPORTANCE_LOW)

    fun boardNotificationChannel() =
        NotificationChannel(BOARD_NOTIFICATION_ID, "Board", NotificationManager.IMPORTANCE_LOW)

    fun firebaseChannel() =
        NotificationChannel(FIREBASE_ID, "News and offers", NotificationManager.IMPORTANCE_DEFAULT)
}
