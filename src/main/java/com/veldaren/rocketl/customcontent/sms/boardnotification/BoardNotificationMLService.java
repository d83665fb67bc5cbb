/*
 * Keeps an ongoing notification with a custom layout and three buttons that open search, theme
 * customization and premium purchase. A single RemoteViews is shared: night-mode colors and the
 * billing status edit it, and each change ends in initBoardChannel, which recreates the channel on
 * O and later and reposts the notification under the same fixed id, replacing the shown one.
 * Before Android S, button taps arrive as broadcasts at an unexported receiver registered in
 * onCreate and unregistered in onDestroy. From S, each button starts its activity directly.
 */
package com.veldaren.rocketl.customcontent.sms.boardnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeActivity;
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsHelper;
import com.veldaren.rocketl.iap.BillingViewModel;
import com.veldaren.rocketl.iap.localdb.AdFreeStatus;
import com.veldaren.rocketl.notifications.NotificationChannels;
import com.veldaren.rocketl.util.Utils;

import java.lang.reflect.Method;
import java.util.Random;

import timber.log.Timber;

public class BoardNotificationMLService extends BoardNotificationBaseBoundService {

    /**
     * Every notify uses this id, so each repost replaces the same notification instead of adding
     * another.
     */
    public static final Integer BOARD_NOTIFICATION_ID = 8675309;
    private static String ACTION_VIEW_OPEN_NOTIFICATION_PANEL = "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_OPEN_NOTIFICATION_PANEL";
    public static String ACTION_VIEW_NOTIFICATION_PANEL_AND_SHOW_IAP_PREMIUM = "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_NOTIFICATION_PANEL_AND_SHOW_IAP_PREMIUM";
    private NotificationCompat.Builder boardBuilder;
    private Notification boardNotification = null;
    private NotificationManager notificationManager;
    /**
     * Changes to these views only show up after the notification is posted again.
     */
    private RemoteViews boardNBasic;

    private BillingViewModel billingViewModel;
    private BoardNotificationMLReceiver boardNotificationReceiver;
    private String bgStr;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("BoardNotificationMLService onCreate()");
        Timber.i("BoardNotificationMLService onCreate() bgUrl:" + bgStr);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boardNBasic = new RemoteViews(getPackageName(), R.layout.layout_sms_cus_ml_notification);

        // Sets the starting colors; later theme switches arrive through onConfigurationChanged.
        boolean isNightMode = SmsHelper.INSTANCE.isNightModeEnabled(this);
        Timber.i("darkMode:" + isNightMode);
        initNotificationMode(isNightMode);

        initSmsViewModel();

        // The builder must exist before initBoardChannel first posts, since getBoardNotification
        // fills it in.
        boardBuilder = new NotificationCompat.Builder(this, NotificationChannels.INSTANCE.getBOARD_NOTIFICATION_ID());

        setButtonClickIntents();

        initBoardChannel();

        initClickReceiver();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the night bits of uiMode are checked; an undefined value leaves the views
        // unchanged. Only text colors are switched here; the background set in
        // initNotificationMode is not updated.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES: {
                Timber.i("Configuration.UI_MODE_NIGHT_YES");
                boardNBasic.setTextColor(R.id.global_search_notification_text, Color.WHITE);
                boardNBasic.setTextColor(R.id.cus_notification_text, Color.WHITE);
                boardNBasic.setTextColor(R.id.premium_notification_text, Color.WHITE);
                boardNBasic.setTextColor(R.id.title_text, Color.WHITE);
                initBoardChannel();
                break;
            }
            case Configuration.UI_MODE_NIGHT_NO: {
                Timber.i("Configuration.UI_MODE_NIGHT_NO");
                boardNBasic.setTextColor(R.id.global_search_notification_text, Color.BLACK);
                boardNBasic.setTextColor(R.id.cus_notification_text, Color.BLACK);
                boardNBasic.setTextColor(R.id.premium_notification_text, Color.BLACK);
                boardNBasic.setTextColor(R.id.title_text, Color.BLACK);
                initBoardChannel();

                break;
            }
        }
    }

    private void initNotificationMode(boolean isNightMode) {
        int currentVersion = Build.VERSION.SDK_INT;
        if (isNightMode) {
            // The background color is set only on API 28 and lower; newer versions keep the
            // layout's own background.
            if (currentVersion <= Build.VERSION_CODES.P) {
                boardNBasic.setInt(R.id.messenger_customization_notification_bg, "setBackgroundColor", Color.DKGRAY);
            }
            boardNBasic.setTextColor(R.id.global_search_notification_text, Color.WHITE);
            boardNBasic.setTextColor(R.id.cus_notification_text, Color.WHITE);
            boardNBasic.setTextColor(R.id.premium_notification_text, Color.WHITE);
            boardNBasic.setTextColor(R.id.title_text, Color.WHITE);
        } else {
            if (currentVersion <= Build.VERSION_CODES.P) {
                boardNBasic.setInt(R.id.messenger_customization_notification_bg, "setBackgroundColor", Color.WHITE);

            }
            boardNBasic.setTextColor(R.id.global_search_notification_text, Color.BLACK);
            boardNBasic.setTextColor(R.id.cus_notification_text, Color.BLACK);
            boardNBasic.setTextColor(R.id.premium_notification_text, Color.BLACK);
            boardNBasic.setTextColor(R.id.title_text, Color.BLACK);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }


    @Override
    public void onDestroy() {

        // Unregistered before the superclass teardown; the null check covers a destroy that
        // happens before initClickReceiver ran.
        if (boardNotificationReceiver != null) unregisterReceiver(boardNotificationReceiver);
        super.onDestroy();

    }

    private void initSmsViewModel() {
        billingViewModel = new BillingViewModel(getApplication());
        // The service itself is the lifecycle owner. When the status says no purchase is possible,
        // the premium button and its divider are hidden; a null status shows them. The
        // notification is then reposted, and any exception is printed and ignored.
        billingViewModel.getAdFreeStatusLiveData().observe(this, new Observer<AdFreeStatus>() {
            @Override
            public void onChanged(AdFreeStatus adFreeStatus) {

                try {
                    if (adFreeStatus != null && !adFreeStatus.mayPurchase()) {
                        boardNBasic.setViewVisibility(R.id.premium_notification_btn, View.GONE);
                        boardNBasic.setViewVisibility(R.id.premium_notification_div, View.GONE);
                    } else {
                        boardNBasic.setViewVisibility(R.id.premium_notification_btn, View.VISIBLE);
                        boardNBasic.setViewVisibility(R.id.premium_notification_div, View.VISIBLE);
                    }


                    initBoardChannel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        });
    }

    /**
     * Before Android S all three buttons send the same broadcast action; only the source extra
     * tells them apart. From S each opens its own screen.
     */
    private void setButtonClickIntents() {
        boardNBasic.setOnClickPendingIntent(R.id.global_search_notification_btn, getChildViewClickIntent("global_search", new Intent(this, MainLauncher.class).setAction(ACTION_VIEW_OPEN_NOTIFICATION_PANEL)));
        boardNBasic.setOnClickPendingIntent(R.id.cus_notification_btn, getChildViewClickIntent("cus", new Intent(this, CustomizeThemeActivity.class)));
        boardNBasic.setOnClickPendingIntent(R.id.premium_notification_btn, getChildViewClickIntent("premium", new Intent(this, MainLauncher.class).setAction(ACTION_VIEW_NOTIFICATION_PANEL_AND_SHOW_IAP_PREMIUM)));
    }

    private void initClickReceiver() {
        // Each callback collapses the panel, tracks the tap and starts an activity;
        // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own.
        boardNotificationReceiver = new BoardNotificationMLReceiver(new BoardNotificationMLReceiver.OnBoardNotificationEvent() {

            @Override
            public void onGlobalSearchClicked() {
                collapseStatusBar();
                Utils.trackEvent("messenger_lite_customization_notification_news_clicked", "messenger_lite_customization_notification", null, false);
                Intent intent = new Intent(BoardNotificationMLService.this, MainLauncher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(ACTION_VIEW_OPEN_NOTIFICATION_PANEL);
                startActivity(intent);
            }

            @Override
            public void onCustomizeClicked() {
                collapseStatusBar();
                Utils.trackEvent("messenger_lite_customization_notification_customization_clicked", "messenger_lite_customization_notification", null, false);
                Intent intent = new Intent(BoardNotificationMLService.this, CustomizeThemeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onPremiumClicked() {
                collapseStatusBar();
                Utils.trackEvent("messenger_lite_customization_notification_premium_clicked", "messenger_lite_customization_notification", null, false);


                Intent intent = new Intent(BoardNotificationMLService.this, MainLauncher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(ACTION_VIEW_NOTIFICATION_PANEL_AND_SHOW_IAP_PREMIUM);
                startActivity(intent);
            }
        });
        // The action matches the one getChildViewClickIntent puts on its broadcasts;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        IntentFilter boardNotificationFilter = new IntentFilter("board_notification_filter");
        ContextCompat.registerReceiver(this, boardNotificationReceiver, boardNotificationFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }


    /**
     * StatusBarManager's collapse method is called by reflection: it is "collapse" up to API 16
     * and "collapsePanels" after. Any failure is printed and ignored, leaving the panel open.
     */
    public void collapseStatusBar() {
        Object statusBarService = getSystemService("statusbar");
        if (statusBarService == null) {
            return;
        }
        try {
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = statusbarManager.getMethod("collapse");
            } else {
                collapse = statusbarManager.getMethod("collapsePanels");
            }
            collapse.setAccessible(true);
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the PendingIntent for one button. A random request code keeps each button's
     * PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite another button's intent.
     */
    private PendingIntent getChildViewClickIntent(String source, Intent screen) {
        Intent intent = new Intent("board_notification_filter");
        intent.putExtra("notification_event_source", source);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
            // From Android S a receiver woken by a notification tap may not start an activity, so
            // there the button opens its screen itself.
            return PendingIntent.getActivity(this, new Random().nextInt(), screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
        }

        // Before S, the tap sends the package-restricted broadcast carrying the source extra,
        // which BoardNotificationMLReceiver handles.
        return PendingIntent.getBroadcast(this, new Random().nextInt(), intent, flags);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void initBoardChannel() {
        // If creating the channel throws SecurityException, the notification is not posted at all.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel boardNotificationChannel = getBoardNotificationChannel();
                notificationManager.createNotificationChannel(boardNotificationChannel);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        }


        // Any failure while building or posting is printed and ignored, so the previously posted
        // version stays.
        try {
            boardNotification = getBoardNotification();
            Timber.i("notificationManager.notify");
            notificationManager.notify(BOARD_NOTIFICATION_ID, boardNotification);

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (SecurityException ce) {
                ce.printStackTrace();
            }

        }

    }

    private Notification getBoardNotification() {
        // Alerting only once keeps each repost silent; ongoing and no auto-cancel keep it shown
        // after taps, and local-only keeps it off bridged devices.
        boardBuilder.setOnlyAlertOnce(true);
        boardBuilder.setAutoCancel(false);
        boardBuilder.setLocalOnly(true);
        boardBuilder.setOngoing(true);
        boardBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        boardBuilder.setSmallIcon(R.drawable.ic_icon_small_white_notification_panel);
        boardBuilder.setContent(boardNBasic);
        boardBuilder.setCustomContentView(boardNBasic);

        // From API 33 the same views are also used as the expanded layout, so expanding shows the
        // same three buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            boardBuilder.setCustomContentView(boardNBasic);
            boardBuilder.setCustomBigContentView(boardNBasic);

        }
        Bundle extras = new Bundle();
        // The notification is tagged with a BOARD_NOTIFICATION extra set to true.
        extras.putBoolean("BOARD_NOTIFICATION", true);
        boardBuilder.addExtras(extras);
        return boardBuilder.build();
    }

    /**
     * The channel's settings come from NotificationChannels, and its id matches the one given to
     * the builder in onCreate.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getBoardNotificationChannel() {
        return NotificationChannels.INSTANCE.boardNotificationChannel();
    }
}
