/*
 * Keeps an ongoing quick-settings notification with WiFi, torch, search, custom-app and more
 * buttons. It is drawn from a collapsed and an expanded RemoteViews that this service owns and
 * rebuilds. onCreate creates the notification manager and channel, builds the views and posts
 * once, then registers receivers for connectivity changes, button taps and torch changes. Each of
 * those events rebuilds or edits the views and goes through broadcastNotification, which
 * reattaches every button's PendingIntent and reposts under one fixed id. Button taps come back as
 * an app-private broadcast naming the button, except on S and later, where the buttons that open a
 * screen launch their activity directly.
 */
package com.veldaren.rocketl.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.base.BaseBoundService
import com.veldaren.rocketl.search.SearchActivity
import java.util.Random
import me.drakeet.support.toast.ToastCompat
import timber.log.Timber

class QuickSettingsNotificationService : BaseBoundService() {

    /**
     * Every label, drawable and click intent is set on both this view and expandedContainerView,
     * so the collapsed and expanded notification always show the same state.
     */
    private lateinit var basicContainerView: RemoteViews
    private lateinit var expandedContainerView: RemoteViews
    /**
     * Assigned only when isTorchSupported is true, so every use first checks isInitialized or
     * isTorchSupported.
     */
    private lateinit var torchController: TorchController
    /**
     * Nullable so onDestroy skips unregistering a receiver that was never created.
     */
    private var connectivityBroadcastReceiver: ConnectivityBroadcastReceiver? = null
    private var quickSettingsNotificationReceiver: QuickSettingsNotificationReceiver? = null

    private lateinit var notificationManager: NotificationManager

    //class variables
    private var torchButtonOn = false
    // Set for the messenger packages only; elsewhere the custom button opens the launcher as is.
    private var mAction: String? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // notificationManager and the channel must exist before this call, because initRemoteViews
        // reaches initWifiButton, which posts the notification straight away.
        initQuickSettingsChannel()
        initRemoteViews()

        // The receivers, and so torchController, are created only after the first post, so
        // drawTorch is skipped during that post and the layout's own torch icon shows until the
        // next rebuild.
        init()
    }

    private fun initRemoteViews() {
        // New RemoteViews drop every earlier label, icon and click intent, so the custom icon and
        // WiFi state are set again below, and broadcastNotification reattaches the click intents.
        basicContainerView = RemoteViews(packageName, R.layout.notification_quick_settings_basic)
        expandedContainerView = RemoteViews(packageName, R.layout.notification_quick_settings_expanded)
        // Fresh views show the layout's torch-off icon, so the torch is drawn again as it is.
        torchButtonOn = false
        if (::torchController.isInitialized) drawTorch()

        //Custom App Icon
        setCustomAppIcon()

        //Initially check wifi connection
        initWifiButton(false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // START_STICKY lets the system recreate the service after killing it, which runs onCreate
        // again and reposts the notification.
        return START_STICKY
    }

    override fun onDestroy() {
        // Both receivers are unregistered here because they were registered on this service's
        // context in initReceivers.
        connectivityBroadcastReceiver?.let { unregisterReceiver(it) }
        quickSettingsNotificationReceiver?.let { unregisterReceiver(it) }
        // The torch controller only exists on devices that support the flash
        if (::torchController.isInitialized) {
            torchController.destroyTorchReceiver()
        }

        super.onDestroy()
    }

    private fun broadcastNotification() {
        // Click intents are reattached on every post because initRemoteViews may have replaced
        // both views since the last one; each call creates ten new PendingIntents.
        setButtonClickIntents()

        val notif = getQuickSettingsNotification(getNotifPendingClick())

        notif.configNotificationFlags()
        // The id is constant, so each post replaces the shown notification instead of adding
        // another.
        notificationManager.notify(7593, notif)
    }

    @Suppress("DEPRECATION")
    private fun Notification.configNotificationFlags(): Notification {

        // The flags are ORed onto what the builder already set, so none of the builder's flags are
        // lost; FLAG_NO_CLEAR with FLAG_ONGOING_EVENT keeps the notification from being cleared by
        // the user.
        flags = (flags or Notification.FLAG_SHOW_LIGHTS
                or Notification.FLAG_ONGOING_EVENT
                or Notification.FLAG_ONLY_ALERT_ONCE
                or Notification.FLAG_NO_CLEAR)

        return this
    }

    private fun getChildViewClickIntent(buttonName: String): PendingIntent {
        // The action must match the filter registered in initClickReceiver, and setPackage keeps
        // the broadcast inside this app.
        val toClicked = Intent(getString(R.string.notification_quick_setting_click))
        toClicked.setPackage(packageName)
        toClicked.putExtra("notification_event_source", buttonName)
        if (buttonName == "CustomIcon") {
            // The receiver gets this label in the notification_custom_icon extra; a package not
            // listed here falls to the else branch.
            val icon: String = when (applicationContext.packageName) {
                "com.myhomescreen.weather" -> "Weather" //Weather
                "com.myhomescreen.weathertheme" -> "Weather" //Weather
                "com.myhomescreen.email" -> "Email" //Email
                "com.myhomescreen.social" -> "Social" //Social
                "com.myhomescreen.news" -> "News" //News
                "com.myhomescreen.sms", "com.myhomescreen.messenger.home.emoji.lite" -> "Messages" //SMS
                else -> ""
            }
            toClicked.putExtra("notification_custom_icon", icon)
        }


        // FLAG_IMMUTABLE is added from S, where every PendingIntent must state whether it is
        // mutable.
        val pendingFlags: Int =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT

        // From S a receiver woken by a notification tap may not start an activity, so there the
        // buttons that open a screen open it themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && buttonName in listOf("Search", "CustomIcon", "More")) {
            val screen = if (buttonName == "CustomIcon") Intent(this, MainLauncher::class.java).setAction(mAction) else Intent(this, SearchActivity::class.java)
            // CustomIcon opens MainLauncher with mAction, the same intent startCustomAction
            // builds; Search and More open SearchActivity, as startSearch does.
            return PendingIntent.getActivity(this, Random().nextInt(), screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), pendingFlags)
        }

        // A random request code keeps the buttons' PendingIntents apart. Intents that differ only
        // in extras count as equal, so with one shared code FLAG_UPDATE_CURRENT would give every
        // button the last button's notification_event_source.
        return PendingIntent.getBroadcast(
                this,
                Random().nextInt(),
                toClicked,
                pendingFlags
        )
    }

    private fun getQuickSettingsNotification(clickIntent: PendingIntent): Notification {
        // Priority and ongoing apply below O; from O the channel created in
        // initQuickSettingsChannel governs importance.
        val builder = NotificationCompat.Builder(this, NotificationChannels.QUICK_SETTINGS_ID)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setLocalOnly(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_notification_bar)
                .setContent(basicContainerView)  //Basic View
                .setCustomBigContentView(expandedContainerView) //Big View
                .setContentIntent(clickIntent)

        return builder.build()
    }

    private fun getNotifPendingClick(): PendingIntent {
        // A tap on the notification body, outside the buttons, opens search carrying
        // quick_settings_bar under the key from notification_event_tag.
        val searchIntent = Intent(this, SearchActivity::class.java)
        val extras = Bundle()
        extras.putString(getString(R.string.notification_event_tag), "quick_settings_bar")
        searchIntent.putExtras(extras)

        val pendingFlags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT

        // The fixed request code makes every repost reuse one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getActivity(
                this,
                717,
                searchIntent,
                pendingFlags
        )
    }

    private fun getQuickSettingsChannel() = NotificationChannels.quickSettingsChannel()

    private fun init() {

        initReceivers()

    }

    private fun initReceivers() {

        initConnectivityReceiver()
        initClickReceiver()
        initTorchReceiver()

    }

    @Suppress("DEPRECATION")
    private fun initConnectivityReceiver() {
        // Each callback passes true, so the views are rebuilt first. That rebuild calls
        // initWifiButton(false), which already posts once, so one connectivity change posts twice,
        // and the final post shows this callback's state.
        connectivityBroadcastReceiver = ConnectivityBroadcastReceiver(object : ConnectivityBroadcastReceiver.OnConnectivityEvent {
            override fun onMobileActive() {
                notifyWifiNotActive(true)
            }

            override fun onWifiActive() {
                notifyWifiActive(true)
            }

            override fun onNetworkDisabled() {
                notifyNoNetwork(true)
            }
        })
        registerReceiver(connectivityBroadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

    }

    private fun initTorchReceiver() {
        if (isTorchSupported()) {
            // The isTorchOn argument is not used; drawTorch reads torchController.torchIsOn after
            // notifyTorchChanged rebuilds the views.
            torchController = TorchController(this, object : TorchController.OnTorchEvent {
                override fun onTorchModeChanged(isTorchOn: Boolean) {
                    notifyTorchChanged()
                }
            })
        }
    }

    private fun initClickReceiver() {
        quickSettingsNotificationReceiver = QuickSettingsNotificationReceiver(object : QuickSettingsNotificationReceiver.OnQuickSettingsEvent {
            override fun onWifiClicked() {
                toggleWifiNetwork()
            }

            override fun onMobileDataClicked() {
                val intent = Intent()
                // Names the Settings app's data usage screen directly. FLAG_ACTIVITY_NEW_TASK is
                // required because a service has no task to start an activity into.
                intent.component = ComponentName("com.android.settings", "com.android.settings.Settings\$DataUsageSummaryActivity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            override fun onTorchClicked() {
                if (isTorchSupported()) {
                    // Toggles based on the controller's reported state; the icon changes later,
                    // through onTorchModeChanged, not here.
                    torchController.setTorchMode(!torchController.torchIsOn)
                } else {
                    // Unsupported devices get a toast instead; this includes devices that have a
                    // flash but run below M.
                    showNoFlashAlert()
                }
            }

            override fun onSearchClicked() {
                startSearch()
            }

            override fun onCustomIconClicked() {
                Timber.i("Search Button Clicked")
                startCustomAction()
            }

            override fun onMoreClicked() {
                startSearch()
            }
        })
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts, which is what
        // getChildViewClickIntent sends through setPackage.
        ContextCompat.registerReceiver(
                this,
                quickSettingsNotificationReceiver,
                IntentFilter(getString(R.string.notification_quick_setting_click)),
                ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun initQuickSettingsChannel() {
        try {
            // Channels exist only from O; below it the notification is posted without one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            notificationManager.createNotificationChannel(getQuickSettingsChannel())
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

    }

    @Suppress("DEPRECATION")
    private fun initWifiButton(autoDetectWifi: Boolean) {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is drawn as no network, and so is one that is neither mobile nor
        // WiFi, such as ethernet.
        val activeNetwork = cm.activeNetworkInfo
        activeNetwork?.let {
            Timber.i(it.typeName)

            // autoDetectWifi becomes fromConnectionChange. initRemoteViews always calls this with
            // false, which stops the notify methods from calling initRemoteViews again and
            // recursing.
            when (it.type) {
                ConnectivityManager.TYPE_MOBILE -> notifyWifiNotActive(autoDetectWifi)

                ConnectivityManager.TYPE_WIFI -> notifyWifiActive(autoDetectWifi)

                else -> notifyNoNetwork(autoDetectWifi)
            }
        } ?: notifyNoNetwork(autoDetectWifi)
    }

    /**
     * Both conditions must hold: the device has a flash, and it runs API 23 or later, the level at
     * which the platform added torch mode control.
     */
    private fun isTorchSupported() = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @Suppress("DEPRECATION")
    private fun notifyWifiNotActive(fromConnectionChange: Boolean) {
        // Only connectivity callbacks pass true; calls from initWifiButton pass false because
        // initRemoteViews is already running.
        if (fromConnectionChange) {
            initRemoteViews()
        }
        //Basic View
        basicContainerView.setTextViewText(R.id.notification_quick_setting_wifi, "WiFi")
        // The icon id is in the top slot of the left, top, right, bottom order, so it is drawn
        // above the label; 0 leaves the other sides empty.
        basicContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_wifi, 0, R.drawable.ic_notification_wifi_off, 0, 0)

        //Expanded View
        expandedContainerView.setTextViewText(R.id.notification_quick_setting_wifi, "WiFi")
        expandedContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_wifi, 0, R.drawable.ic_notification_wifi_off, 0, 0)

        broadcastNotification()
    }

    @Suppress("DEPRECATION")
    private fun notifyWifiActive(fromConnectionChange: Boolean) {
        if (fromConnectionChange) {
            initRemoteViews()
        }
        // Get the SSID of the current WiFi connection
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        // Until the supplicant reports COMPLETED, the button reads WiFi instead of the network
        // name, even though the active network is WiFi.
        val ssid = if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            wifiInfo.ssid
        } else "WiFi"

        //Basic View
        basicContainerView.setTextViewText(R.id.notification_quick_setting_wifi, ssid)
        basicContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_wifi, 0, R.drawable.ic_notification_wifi_on, 0, 0)

        //Expanded View
        expandedContainerView.setTextViewText(R.id.notification_quick_setting_wifi, ssid)
        expandedContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_wifi, 0, R.drawable.ic_notification_wifi_on, 0, 0)

        broadcastNotification()
    }

    @Suppress("DEPRECATION")
    private fun notifyNoNetwork(fromConnectionChange: Boolean) {
        // Same path as notifyWifiNotActive: it draws the off icon and the plain WiFi label.
        if (fromConnectionChange) {
            initRemoteViews()
        }
        //Basic View
        basicContainerView.setTextViewText(R.id.notification_quick_setting_wifi, "WiFi")
        basicContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_wifi, 0, R.drawable.ic_notification_wifi_off, 0, 0)

        //Expanded View
        expandedContainerView.setTextViewText(R.id.notification_quick_setting_wifi, "WiFi")
        expandedContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_wifi, 0, R.drawable.ic_notification_wifi_off, 0, 0)

        broadcastNotification()
    }

    private fun notifyTorchChanged() {
        // initRemoteViews already posts through initWifiButton, so a torch change posts twice, the
        // second time with the same views.
        initRemoteViews()
        broadcastNotification()
    }

    // torchButtonOn records the last drawn state, and a drawable is set only when that state and
    // the torch disagree.
    private fun drawTorch() {
        // After a rebuild torchButtonOn is false. If the torch is on, the on icon is set and the
        // flag becomes true. If the torch is off, nothing changes, since fresh views already show
        // the off icon.
        if (!torchButtonOn && torchController.torchIsOn) {
            basicContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_flashlight, 0, R.drawable.ic_notification_flashlight_on, 0, 0)
            expandedContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_flashlight, 0, R.drawable.ic_notification_flashlight_on, 0, 0)
            torchButtonOn = true

        } else if (torchButtonOn && !torchController.torchIsOn) {
            basicContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_flashlight, 0, R.drawable.ic_notification_flashlight_off, 0, 0)
            expandedContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_flashlight, 0, R.drawable.ic_notification_flashlight_off, 0, 0)
            torchButtonOn = false
        }
    }

    private fun setButtonClickIntents() {
        //Basic View
        basicContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_flashlight, getChildViewClickIntent("Torch"))
        basicContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_wifi, getChildViewClickIntent("WiFi"))
        basicContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_search, getChildViewClickIntent("Search"))
        basicContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_custom_app, getChildViewClickIntent("CustomIcon"))
        basicContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_more, getChildViewClickIntent("More"))

        //Expanded View
        expandedContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_flashlight, getChildViewClickIntent("Torch"))
        expandedContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_wifi, getChildViewClickIntent("WiFi"))
        expandedContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_search, getChildViewClickIntent("Search"))
        expandedContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_custom_app, getChildViewClickIntent("CustomIcon"))
        expandedContainerView.setOnClickPendingIntent(R.id.notification_quick_setting_more, getChildViewClickIntent("More"))
    }

    @Suppress("DEPRECATION")
    private fun setCustomAppIcon() {
        Timber.i("App Name: ${applicationContext.packageName}")
        // 0 tells setTextViewCompoundDrawables to draw no icon, and the label is empty for every
        // package except the messenger ones.
        var icon: Int = 0
        // Only the two messenger packages get an icon and label; any other package keeps icon 0
        // and leaves mAction unchanged.
        val appName: String = when (applicationContext.packageName) {
            "com.myhomescreen.sms", "com.myhomescreen.messenger.home.emoji.lite" -> {
                icon = R.drawable.ic_notification_sms
                // startCustomAction reads this value.
                mAction = MainLauncher.ACTION_VIEW_SMS
                "Messages"
            }
            else -> ""
        }

        //Basic View
        basicContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_custom_app, 0, icon, 0, 0)
        basicContainerView.setTextViewText(R.id.notification_quick_setting_custom_app, appName)

        //Expanded View
        expandedContainerView.setTextViewCompoundDrawables(R.id.notification_quick_setting_custom_app, 0, icon, 0, 0)
        expandedContainerView.setTextViewText(R.id.notification_quick_setting_custom_app, appName)
    }

    private fun showNoFlashAlert() {
        ToastCompat.makeText(applicationContext,
                getString(R.string.msg_quick_settings_torch), Toast.LENGTH_SHORT
        ).show()
    }

    private fun startSearch() {
        // Reached through the receiver only below S, because from S the Search and More buttons
        // launch SearchActivity directly.
        val i = Intent(this, SearchActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }

    private fun startCustomAction() {
        val i = Intent(this, MainLauncher::class.java)
        // Reached through the receiver only below S; when mAction is null the intent carries no
        // action.
        i.action = mAction
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }

    @Suppress("DEPRECATION")
    private fun toggleWifiNetwork() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Flips whatever WifiManager reports; the WiFi button's look changes only when the
        // connectivity broadcast that follows arrives.
        wifiManager.isWifiEnabled = !wifiManager.isWifiEnabled
    }

}
