/*
 * Runs a sticky background service that, while a remote experiment flag allows it, polls on a
 * timer whether this app is the home-screen default and shows an ongoing notification while it is
 * not. Each tick of the timer task rechecks the flag and reads the current default. It then posts
 * or cancels the notification under a shared id, and compares installed home apps with a JSON list
 * kept in settings to announce newly added ones. The same tick stores default-status changes in
 * settings and reports each flip as an analytics event, plus READ_SMS permission flips when
 * LauncherUtils.isMessengerLauncher() holds. startChecking creates the timer and its task, and
 * onDestroy or a tick that finds the flag off cancels them.
 */
package com.veldaren.rocketl.defaultlauncher

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.base.BaseBoundService
import com.veldaren.rocketl.notifications.NotificationChannels
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils

import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import timber.log.Timber

class DefaultLauncherService : BaseBoundService() {

    /**
     * Owned by this service: startChecking replaces it, and onDestroy or a tick with the flag off
     * cancels it. A Timer runs its tasks on its own background thread, so every tick below runs
     * off the main thread.
     */
    internal var timer: Timer? = null
    internal var defaultTask: TimerTask? = null

    /**
     * Result of the last tick that got past the accepted-launcher early return: null until then,
     * afterwards true or false. It decides whether a tick hides the notification or may push it.
     */
    internal var lastDefaultStatus: Boolean? = null

    /**
     * Recomputed on every read, in onCreate and on each tick: it initialises Firebase, then reads
     * the experiment flag. Any exception, including a failed cast of the application, yields
     * false, which stops or prevents the checks.
     */
    private val isServiceEnabled: Boolean
        get() {
            var enabled = false
            try {
                val application = application as LauncherApp
                try {
                    FirebaseApp.initializeApp(application)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                enabled = LauncherAppState.getInstance().experimentManager.isDefaultServiceEnabled
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return enabled
        }


    /**
     * @return NotificationChannel defaultLauncherChannel
     */
    internal val notificationChannel: NotificationChannel
        get() {
            return NotificationChannels.defaultLauncherChannel()
        }

    private val otherLauncherInstalledChannel: NotificationChannel
        get() {
            return NotificationChannels.otherLauncherInstalledChannel()
        }

    /**
     * Scheduling happens only here, so a service created while the flag is off does not poll until
     * it is created again.
     */
    override fun onCreate() {
        val enabled = isServiceEnabled

        if (LOGD) Timber.d("is Enabled: $enabled")

        if (enabled) {
            startChecking()
        }
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reschedules the checks.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        // The checks stop with the service; a recreated service schedules them again in onCreate.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Cancels any earlier timer and task first, so repeated calls never leave two timers polling.
     * A new DefaultTimerTask is built each time because a TimerTask can be scheduled only once.
     */
    internal fun startChecking() {



        Timber.d("Scheduling Default Checks every $DURATION ms")

        Utils.trackEvent("default_notification_shown")
        if (timer != null) {
            timer!!.cancel()
            if (defaultTask != null) {
                defaultTask!!.cancel()
            }
        }
        timer = Timer()

        defaultTask = DefaultTimerTask()

        if (timer != null) {
            // Fixed-delay scheduling: the first tick runs after DELAY ms, then roughly every
            // DURATION ms. For example, a non-coupon build first checks after 120000 ms, then
            // about every 30000 ms.
            timer!!.schedule(defaultTask, DELAY, DURATION)
        }

    }

    /**
     * Inner class so it can read and write the service's timer, defaultTask and lastDefaultStatus.
     */
    inner class DefaultTimerTask : TimerTask() {

        override fun run() {
            // Check for if we should still be running
            if (!isServiceEnabled) {
                if (timer != null) {
                    timer!!.cancel()
                }

                if (defaultTask != null) {
                    defaultTask!!.cancel()
                }
                return
            }
            var isDefault = DefaultLauncher.isDefaultLauncher(application)

            if (isDefault) {
                // If we are the default but lastDefaultStatus is not null, lets hide notification
                if (lastDefaultStatus != null) {
                    hideNotification()
                }
            } else {
                Timber.d("Checking Launcher Is Not Default")
                // When another accepted launcher is the default, the tick returns here. In that
                // case lastDefaultStatus, the launcher scan and the tracking below are not
                // updated.
                if (DefaultLauncher.isAcceptedDefaultLauncher(DefaultLauncher.getDefaultLauncherPackageName(application))) {
                    return
                }
                // Only true is excluded, so pushNotification runs on every non-default tick after
                // the first. Trace: last true and now not default logs and stores false, and the
                // next non-default tick sees false and pushes.
                if (lastDefaultStatus == null || lastDefaultStatus == false) {
                    // Push unless the last check found us to be the default launcher
                    Timber.d("We are not the default launcher")
                    val walkthroughCompleted = SettingsItemPresenter.getInstance(applicationContext).hasShownWalkthrough()
                    val rightSwipePromptCompleted = SettingsItemPresenter.getInstance(applicationContext).hasRightSwipePromptBeenShown()

                    if (LauncherUtils.isAccessLauncher()) {
                        if (walkthroughCompleted) {
                            pushNotification()
                        }
                    } else if (LauncherUtils.isCouponLauncher()) {
                        if (walkthroughCompleted) {
                            pushNotification()
                            DefaultLauncher.setDefault(application, false)
                        }
                    } else {
                        pushNotification()

                    }

                } else {
                    Timber.d("Notification has already been pushed")
                }
            }

            // Stored only after the branch above, so the next tick compares against this result.
            lastDefaultStatus = isDefault
            checkForOtherLaunchersInstalled()

            trackDefaultLauncherStatusChanged(isDefault)
            if (LauncherUtils.isMessengerLauncher()) {
                trackSmsPermissionStateChanged()
            }

        }
    }

    /**
     * Builds an expanded notification whose body tap and custom button both open MainLauncher with
     * the set-default action and extra value 2. It posts under id 223, the id hideNotification
     * cancels.
     */
    fun pushNotification() {

        val appName = getString(mystickers.com.stickerlibrary.R.string.app_name)
        val title = getString(R.string.default_notification_title)
        val text = java.lang.String.format(getString(R.string.default_notification_text), appName)
        val btnText = String.format("Set %s as Default", appName)

        // The channel id here must match the channel created below on API 26 and up, or the
        // notification is not shown there.
        val notification = NotificationCompat.Builder(this, NotificationChannels.DEFAULT_LAUNCHER_ID)
            .setSmallIcon(R.drawable.sms_widget_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setColor(ContextCompat.getColor(applicationContext, R.color.primary))

        val defaultIntent = Intent(applicationContext, MainLauncher::class.java)
            .setAction("action_set_default_launcher")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        defaultIntent.putExtra("launcher_default_setting", 2)

        // set pending action for notification
        val pendingIntent = PendingIntent.getActivity(applicationContext,
            228,
            defaultIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Both push methods use request code 228 with an identical intent, so they share one
        // PendingIntent. From API 31 (S) a mutability flag is required, hence FLAG_IMMUTABLE.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        notification.setContentIntent(pendingIntent)
        val notificationView = RemoteViews(packageName, R.layout.notification_default_button)
        notificationView.setTextViewText(R.id.textView_notification_default_btn, btnText)
        notificationView.setTextViewText(R.id.notification_default_body_tv, text)

        // In night mode the body text is recoloured so it stays readable on the dark notification
        // background.
        if (isDarkThemeOn(this)) {
            notificationView.setTextColor(R.id.notification_default_body_tv, ContextCompat.getColor(applicationContext, R.color.cs_whitish))
        }
        notificationView.setOnClickPendingIntent(R.id.textView_notification_default_btn, pendingIntent)
        // The custom layout replaces only the expanded view; the collapsed view keeps the title
        // and text set on the builder.
        notification.setCustomBigContentView(notificationView)


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // setup notification channel for oreo & up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves the user's settings for it
            // unchanged, so running this on every push is allowed.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        try {
            // For the access launcher on API 23 and up, the notification is posted only if id 223
            // is not already active, so it is not rebuilt every tick. If activeNotifications is
            // null, nothing is posted. Other builds post on every call, which replaces the
            // existing notification that has the same id.
            if (LauncherUtils.isAccessLauncher() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check if We Don't Have Already Posted Before Posting
                var needsPosting = true
                val postedNotifications = notificationManager.activeNotifications
                if (postedNotifications != null) {
                    for (postedNotification in postedNotifications) {
                        if (postedNotification.id == 223) {
                            needsPosting = false
                            break
                        }
                    }

                    if (needsPosting) {
                        val builtNotification = notification.build()
                        // The flags are set on the built Notification in place before notify; the
                        // returned object is not needed.
                        configNotificationFlags(builtNotification)
                        notificationManager.notify(223, builtNotification)
                    }
                }
            } else {
                //notify on Notification ID non-important
                val builtNotification = notification.build()
                configNotificationFlags(builtNotification)
                notificationManager.notify(223, builtNotification)
            }
        } catch (e: Exception) {
            // A failure while posting is only logged, and the next tick tries again.
            e.printStackTrace()
        }

    }

    /**
     * Cancelling an id that is not currently posted has no effect, so this may run whenever a tick
     * finds the app to be default.
     */
    internal fun hideNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(223)
    }

    /**
     * ONGOING_EVENT and NO_CLEAR stop the user from swiping or clearing it, so it stays until
     * hideNotification cancels id 223. ONLY_ALERT_ONCE keeps reposts under that id from sounding
     * or vibrating again.
     */
    private fun configNotificationFlags(notification: Notification): Notification {
        notification.flags = notification.flags or
            Notification.FLAG_SHOW_LIGHTS or
            Notification.FLAG_ONGOING_EVENT or
            Notification.FLAG_ONLY_ALERT_ONCE or
            Notification.FLAG_NO_CLEAR

        return notification
    }

    /**
     * uiMode packs several fields, and masking with UI_MODE_NIGHT_MASK isolates the night bits.
     * The result is true only for UI_MODE_NIGHT_YES, not NIGHT_NO or NIGHT_UNDEFINED. Kotlin's
     * infix and binds tighter than ==, so the mask is applied before the comparison.
     */
    private fun isDarkThemeOn(context: Context): Boolean {
        return context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Adds only FLAG_SHOW_LIGHTS, so unlike the default-launcher notification this one can be
     * swiped away.
     */
    private fun configOtherLauncherInstalledNotificationFlags(notification: Notification): Notification {
        notification.flags = notification.flags or Notification.FLAG_SHOW_LIGHTS

        return notification
    }

    /**
     * Uses the same layout and tap target as pushNotification, but its own channel and id 308.
     * Several new launchers found in one scan therefore replace each other and leave a single
     * notification.
     */
    private fun pushOtherLauncherInstalledNotification() {
        Timber.d("Newly installed launcher found, pushing notification to the user")
        val appName = getString(mystickers.com.stickerlibrary.R.string.app_name)
        val title = getString(R.string.other_launcher_installed_notification_title)
        val text = java.lang.String.format(getString(R.string.other_launcher_installed_notification_text), appName)
        val btnText = String.format("Set %s as Default", appName)

        val notification = NotificationCompat.Builder(this, NotificationChannels.OTHER_LAUNCHER_INSTALLED_ID)
            .setSmallIcon(R.drawable.sms_widget_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setColor(ContextCompat.getColor(applicationContext, R.color.primary))

        val defaultIntent = Intent(applicationContext, MainLauncher::class.java)
            .setAction("action_set_default_launcher")
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        defaultIntent.putExtra("launcher_default_setting", 2)

        // set pending action for notification
        val pendingIntent = PendingIntent.getActivity(applicationContext,
            228,
            defaultIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else PendingIntent.FLAG_UPDATE_CURRENT
        )
        notification.setContentIntent(pendingIntent)
        val notificationView = RemoteViews(packageName, R.layout.notification_default_button)
        notificationView.setTextViewText(R.id.textView_notification_default_btn, btnText)
        notificationView.setTextViewText(R.id.notification_default_body_tv, text)

        if (isDarkThemeOn(this)) {
            notificationView.setTextColor(R.id.notification_default_body_tv, ContextCompat.getColor(applicationContext, R.color.cs_whitish))
        }
        notificationView.setOnClickPendingIntent(R.id.textView_notification_default_btn, pendingIntent)
        notification.setCustomBigContentView(notificationView)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // setup notification channel for oreo & up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(otherLauncherInstalledChannel)
        }

        try {
                //notify on Notification ID Newly Install Launchers Non-Important
                val builtNotification = notification.build()
                configOtherLauncherInstalledNotificationFlags(builtNotification)
                notificationManager.notify(308, builtNotification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gson serializes it through its two fields, so the stored JSON is an array of objects with
     * label and packageName.
     */
    class InstalledLauncher(private val label: String, private val packageName: String) {

        /**
         * Equality checks the label alone, so the contains check in the scan treats a stored entry
         * with the same label as the same launcher, whatever its package.
         */
        override fun equals(other: Any?): Boolean {
            if (other is InstalledLauncher) {
                return other.label == label
            } else {
                return false
            }
        }

        override fun hashCode(): Int {
            var result = label.hashCode()
            result = 31 * result + packageName.hashCode()
            return result
        }

        override fun toString(): String {
            return "InstalledLauncher(label=$label, packageName=$packageName)"
        }
    }

    /**
     * Compares the current home-screen apps with the list saved by the previous scan and notifies
     * once per app not in it, then overwrites the saved list with this scan. Example: saved [A, B]
     * and installed A, B, C gives one notification for C and saves [A, B, C]. If B is later
     * removed, it drops from the saved list and counts as new if it returns.
     */
    private fun checkForOtherLaunchersInstalled() {
        try {
            val settingsPresenter = SettingsItemPresenter.getInstance(this)
            // first deserialize the stored map of installed launcher app packages and labels from settings
            val jsonFormattedStoredInstalledLaunchers = settingsPresenter.otherLaunchersInstalledStoredData

            val gson: Gson = GsonBuilder().create()
            // Stored data that fails to parse falls back to an empty list, so the scan still runs.
            val storedInstalledLaunchers: List<InstalledLauncher> = try {
                gson
                    .fromJson(jsonFormattedStoredInstalledLaunchers, Array<InstalledLauncher>::class.java)
                    .toList()
            } catch (e: Exception) {
                Timber.d("Unable to parse json, possibly first install / empty string")
                e.printStackTrace()
                listOf()
            }

            // now check all the launchers currently installed
            val mainIntent = Intent(Intent.ACTION_MAIN)
            mainIntent.addCategory(Intent.CATEGORY_HOME)
            val pm = applicationContext.packageManager
            // MATCH_DEFAULT_ONLY keeps only activities that also accept CATEGORY_DEFAULT, the ones
            // a plain home intent can resolve to.
            val launchers = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY)

            val currentLaunchersInstalled = mutableListOf<InstalledLauncher>()

            for (packageInfo in launchers) {
                val name: String = pm.getApplicationLabel(packageInfo.activityInfo.applicationInfo).toString()
                Timber.d("Launcher application: $name")
                val nextLauncherToStore = InstalledLauncher(name, packageInfo.activityInfo.packageName)

                    // An empty stored string means no scan has been saved yet, so the first scan
                    // records every launcher without notifying.
                    if (jsonFormattedStoredInstalledLaunchers.isEmpty() || storedInstalledLaunchers.contains(nextLauncherToStore)) {
                        Timber.d("Just installed smsLite or $name was already part of the installed list of launchers, not showing a notification")
                    } else {
                        Timber.d("$name is a newly installed launcher, pushing dismissible notification")
                        Utils.trackEvent("other_launcher_installed")
                        pushOtherLauncherInstalledNotification()
                    }
                    // Every current launcher is added whether or not it was new, so the saved list
                    // always matches this scan.
                    currentLaunchersInstalled.add(nextLauncherToStore)
            }

            // finally store the result
            settingsPresenter.otherLaunchersInstalledStoredData = gson.toJson(currentLaunchersInstalled)

        } catch (e: Exception) {
            Timber.d("Unable to check for other launchers installed!")
            e.printStackTrace()
        }
    }

    /**
     * Compares with the state saved in settings, not with lastDefaultStatus, so a change is
     * reported once even across service restarts. Example: stored false and now true stores true
     * and sends "granted".
     */
    private fun trackDefaultLauncherStatusChanged(isDefault: Boolean) {
        val storedDefaultState = getStoredDefaultLauncherState()
        if (isDefault != storedDefaultState) {
            changeStoredDefaultLauncherState(isDefault)
            val label = if (isDefault) "granted" else "revoked"
            Utils.trackEvent("app_default_state_changed_action", eventSource = label)
        }
    }

    private fun changeStoredDefaultLauncherState(isDefault: Boolean) {
        SettingsItemPresenter.getInstance(this).storedDefaultLauncherState = isDefault
    }

    private fun getStoredDefaultLauncherState(): Boolean {
        return SettingsItemPresenter.getInstance(this).storedDefaultLauncherState
    }

    /**
     * Same compare-and-store pattern for the READ_SMS grant. The event fires only when the grant
     * differs from the stored value.
     */
    private fun trackSmsPermissionStateChanged() {
        val newState = hasSmsPermission()
        if (newState != getStoredPermissionState()) {
            changeStoredPermissionState(newState)
            val label = if (newState) "granted" else "revoked"
            Utils.trackEvent("sms_permission_state_changed", eventSource = label)
        }
    }

    private fun changeStoredPermissionState(hasPermission: Boolean) {
        SettingsItemPresenter.getInstance(this).storedSmsPermissionState = hasPermission
    }

    private fun getStoredPermissionState(): Boolean {
        return SettingsItemPresenter.getInstance(this).storedSmsPermissionState
    }

    private fun hasSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(LauncherApp.application, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private val LOGD = false
        /**
         * Computed once when the companion object is initialised. Coupon builds poll every 5000 ms
         * with no initial delay; other builds poll every 30000 ms after a 120000 ms delay.
         */
        private var DURATION = if (LauncherUtils.isCouponLauncher()) TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS)
            else TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS)
        private var DELAY = when {
            LauncherUtils.isCouponLauncher() -> TimeUnit.MILLISECONDS.convert(0, TimeUnit.SECONDS)
            LauncherUtils.isMessengerLauncher() -> TimeUnit.MILLISECONDS.convert(120, TimeUnit.SECONDS)
            else -> TimeUnit.MILLISECONDS.convert(120, TimeUnit.SECONDS)
        }

        private val WIDGET_DELAY_TEST = arrayOf(
                TimeUnit.SECONDS.convert(3, TimeUnit.MINUTES),
                TimeUnit.SECONDS.convert(6, TimeUnit.MINUTES),
                TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES)
        )
        private val TEST_INDEX = Random().nextInt(3)

        private val WIDGET_DELAY_SECS = when {
            LauncherUtils.isMessengerLiteLauncher() -> 450L
            LauncherUtils.isMessengerHomeLauncher() -> WIDGET_DELAY_TEST[TEST_INDEX]
            else -> TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES)
        }

        private val NOTIF_DELAY = TimeUnit.MILLISECONDS.convert(WIDGET_DELAY_SECS, TimeUnit.SECONDS)
        private val NOTIF_INTERVAL = TimeUnit.MILLISECONDS.convert(720, TimeUnit.MINUTES)
    }
}
