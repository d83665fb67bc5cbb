/*
 * Keeps an ongoing notification that cannot be swiped away, with three shortcut buttons (emoji
 * store, theme customization, premium purchase) drawn from one shared RemoteViews. onCreate builds
 * that RemoteViews, attaches the button intents, subscribes to the billing ad-free status, posts
 * the notification and registers a receiver for this app only. Each later change, whether the
 * ad-free status or a night-mode switch, edits the shared RemoteViews in place and then calls
 * initBoardChannel, which rebuilds the notification and posts it again under one fixed id. The
 * visible entry is therefore replaced each time rather than duplicated. The RemoteViews must exist
 * before initSmsViewModel runs, because the observer writes to it.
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.customcontent.sms.SmsPlacement;
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeActivity;
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsHelper;
import com.veldaren.rocketl.emojistore.ui.EmojiActivity;
import com.veldaren.rocketl.iap.BillingViewModel;
import com.veldaren.rocketl.iap.localdb.AdFreeStatus;
import com.veldaren.rocketl.notifications.NotificationChannels;
import com.veldaren.rocketl.util.Utils;

import java.lang.reflect.Method;
import java.util.Random;

import timber.log.Timber;

public class BoardNotificationService extends BoardNotificationBaseBoundService {

    /**
     * Fixed id passed to every notify call, so each repost replaces the one existing entry instead
     * of adding another.
     */
    public static final Integer BOARD_NOTIFICATION_ID = 8675309;

    private NotificationManager notificationManager;
    private BoardNotificationReceiver boardNotificationReceiver;

    private String bgStr;

    //Notification temp
    private RemoteViews boardNBasic;
    //Board
    private NotificationCompat.Builder boardBuilder;

    /**
     * Holds the notification most recently built by initBoardChannel.
     */
    private Notification boardNotification = null;

    private BillingViewModel billingViewModel;

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.i("BoardNotificationService onCreate()");
        Timber.i("BoardNotificationService onCreate() bgUrl:" + bgStr);


        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        // Edits to this RemoteViews only reach the screen once the notification is posted again,
        // which is why every change ends in initBoardChannel.
        boardNBasic = new RemoteViews(this.getPackageName(),R.layout.layout_sms_cus_notification);

        Timber.i("darkMode:"+SmsHelper.INSTANCE.isNightModeEnabled(this));

        initSmsViewModel();

        // Builder is reused across reposts, and getBoardNotification applies its settings again on
        // each build.
        boardBuilder = new NotificationCompat.Builder(this, NotificationChannels.INSTANCE.getBOARD_NOTIFICATION_ID());

        // Button intents are attached before the first post, so the first notification shown
        // already responds to taps.
        setButtonClickIntents();
        initBoardChannel();
        initClickReceiver();

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Masks uiMode down to its night bits; UI_MODE_NIGHT_UNDEFINED matches neither case, which
        // leaves the colors unchanged and skips the repost.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                Timber.i("Configuration.UI_MODE_NIGHT_YES");
                boardNBasic.setTextColor(R.id.emoji_notification_text, Color.WHITE);
                boardNBasic.setTextColor(R.id.cus_notification_text, Color.WHITE);
                boardNBasic.setTextColor(R.id.premium_notification_text, Color.WHITE);
                boardNBasic.setTextColor(R.id.title_text, Color.WHITE);
                // Posts again so the new text colors appear; setting them alone changes nothing on
                // screen.
                initBoardChannel();
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                Timber.i("Configuration.UI_MODE_NIGHT_NO");
                boardNBasic.setTextColor(R.id.emoji_notification_text, Color.BLACK);
                boardNBasic.setTextColor(R.id.cus_notification_text, Color.BLACK);
                boardNBasic.setTextColor(R.id.premium_notification_text, Color.BLACK);
                boardNBasic.setTextColor(R.id.title_text, Color.BLACK);
                initBoardChannel();
                break;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {

        // Null when onCreate never reached initClickReceiver, the last step it takes, so there is
        // nothing to unregister.
        if (boardNotificationReceiver != null) {
            unregisterReceiver(boardNotificationReceiver);
        }
        super.onDestroy();

    }

    private void initSmsViewModel() {
        billingViewModel = new BillingViewModel(this.getApplication());

        // Observer is bound to this service's lifecycle, so updates stop once the service is
        // destroyed.
        billingViewModel.getAdFreeStatusLiveData().observe(this, new Observer<AdFreeStatus>() {
            @Override
            public void onChanged(AdFreeStatus adFreeStatus) {
                try {
                    if (adFreeStatus != null) {
                        // Premium button and divider are hidden only when the status says no
                        // purchase is possible; a null status counts as purchasable and keeps them
                        // visible.
                        if (!adFreeStatus.mayPurchase()) {
                            boardNBasic.setViewVisibility(R.id.premium_notification_btn, View.GONE);
                            boardNBasic.setViewVisibility(R.id.premium_notification_div, View.GONE);
                        } else {
                            boardNBasic.setViewVisibility(R.id.premium_notification_btn, View.VISIBLE);
                            boardNBasic.setViewVisibility(R.id.premium_notification_div, View.VISIBLE);
                        }
                    } else {
                        boardNBasic.setViewVisibility(R.id.premium_notification_btn, View.VISIBLE);
                        boardNBasic.setViewVisibility(R.id.premium_notification_div, View.VISIBLE);
                    }
                    // Posts again whichever branch ran, so the button visibility shown always
                    // matches the latest status.
                    initBoardChannel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Before Android S each button sends the shared broadcast action with its own source tag. The
     * tag is how the receiver tells the three buttons apart. From S each opens its own screen.
     */
    private void setButtonClickIntents() {

        boardNBasic.setOnClickPendingIntent(R.id.emoji_notification_btn, getChildViewClickIntent("emoji", new Intent(this, EmojiActivity.class).putExtra("event_source", SmsPlacement.INBOX_VIEW.getLocation())));
        boardNBasic.setOnClickPendingIntent(R.id.cus_notification_btn, getChildViewClickIntent("cus", new Intent(this, CustomizeThemeActivity.class)));
        boardNBasic.setOnClickPendingIntent(R.id.premium_notification_btn, getChildViewClickIntent("premium", new Intent(this, MainLauncher.class).setAction(BoardNotificationMLService.ACTION_VIEW_NOTIFICATION_PANEL_AND_SHOW_IAP_PREMIUM)));
    }

    //region Button Click Intents for Board block
    private void initClickReceiver() {
        // Handles the tagged broadcasts sent before Android S. Each handler collapses the shade,
        // logs an event and starts the screen with FLAG_ACTIVITY_NEW_TASK, which an activity
        // started from a service context needs.
        boardNotificationReceiver = new BoardNotificationReceiver(new BoardNotificationReceiver.OnBoardNotificationEvent() {
            @Override
            public void onEmojiClicked() {
                collapseStatusBar();

                Utils.trackEvent("messenger_customization_notification_emoji_clicked", "messenger_customization_notification", null, false);

                Intent intent = new Intent(BoardNotificationService.this, EmojiActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("event_source", SmsPlacement.INBOX_VIEW.getLocation());
                startActivity(intent);
            }

            @Override
            public void onCustomizeClicked() {

                collapseStatusBar();

                Utils.trackEvent("messenger_customization_notification_customization_clicked", "messenger_customization_notification", null, false);

                Intent intent = new Intent(BoardNotificationService.this, CustomizeThemeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onPremiumClicked() {

                collapseStatusBar();

                Utils.trackEvent("messenger_customization_notification_premium_clicked", "messenger_customization_notification", null, false);

                Intent intent = new Intent(BoardNotificationService.this, MainLauncher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(BoardNotificationMLService.ACTION_VIEW_NOTIFICATION_PANEL_AND_SHOW_IAP_PREMIUM);
                startActivity(intent);
            }
        });
        // The action must match the one built in getChildViewClickIntent. RECEIVER_NOT_EXPORTED
        // lets only broadcasts from this app reach the receiver.
        IntentFilter intentFilter = new IntentFilter("board_notification_filter");
        ContextCompat.registerReceiver(this, boardNotificationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void collapseStatusBar()
    {
        // Returns early when no status bar service is available, so the caller simply goes on to
        // open its screen.
        Object statusBarService = getSystemService("statusbar");

        if (statusBarService == null)
        {
            return;
        }

        try
        {
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            Method collapse = null;

            // Looks up the StatusBarManager method by name through reflection: collapse up to API
            // 16, collapsePanels after that. Any failure, such as a missing method or a denied
            // call, is caught and printed so the tap still opens its screen.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            {
                collapse = statusbarManager.getMethod("collapse");
            }
            else
            {
                collapse = statusbarManager.getMethod("collapsePanels");
            }

            collapse.setAccessible(true);

            collapse.invoke(statusBarService);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * The tag goes into the broadcast intent used below S; from S the screen intent is wrapped
     * instead. Each call uses a random request code, because the three broadcast intents differ
     * only in extras, which PendingIntent matching ignores. With one code, FLAG_UPDATE_CURRENT
     * would let the last button overwrite the tags of the other two.
     */
    private PendingIntent getChildViewClickIntent(String eventSource, Intent screen) {
        Intent intent = new Intent("board_notification_filter");
        intent.putExtra("notification_event_source", eventSource);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        int mutabilityFlag = 0;
        // From Android S a mutability flag is required, or the PendingIntent cannot be created.
        // From S, too, a receiver woken by a notification tap may not start an activity, so there
        // the button opens its screen itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mutabilityFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            return PendingIntent.getActivity(this, new Random().nextInt(), screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), mutabilityFlag);
        } else {
            mutabilityFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.getBroadcast(this, new Random().nextInt(), intent, mutabilityFlag);
    }
    //endregion

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY has the system recreate the service after killing it, and onCreate then
        // posts the notification again.
        return START_STICKY;
    }


    private Notification configNotificationFlags(Notification notification) {
        // NO_CLEAR and ONGOING_EVENT keep the entry out of clear-all and swipe dismissal.
        // ONLY_ALERT_ONCE stops each repost from alerting again.
        notification.flags |= (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS);

        return notification;
    }

    private void initBoardChannel() {

        try {

            // Channels are required from Android O. Creating the channel again with the same id on
            // each repost does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = getBoardNotificationChannel();
                notificationManager.createNotificationChannel(channel);
            }

            // The inner catch absorbs build and notify failures, so the outer one only sees a
            // SecurityException from creating the channel.
            try {
                boardNotification = getBoardNotification();
                Timber.i("notificationManager.notify");
                notificationManager.notify(BOARD_NOTIFICATION_ID, configNotificationFlags(boardNotification));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }

    }

    private Notification getBoardNotification() {
        boardBuilder.setOnlyAlertOnce(true);
        boardBuilder.setAutoCancel(false);
        boardBuilder.setLocalOnly(true);
        boardBuilder.setOngoing(true);
        boardBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        boardBuilder.setSmallIcon(R.drawable.ic_icon_small_white_notification_panel);
        boardBuilder.setContent(boardNBasic);
        // From TIRAMISU the layout is also set as the custom collapsed and expanded view; older
        // versions rely on setContent alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boardBuilder.setCustomContentView(boardNBasic);
            boardBuilder.setCustomBigContentView(boardNBasic);
        }

        // Marks the notification through its extras, so code reading a posted notification can
        // tell it is this one.
        Bundle extras = new Bundle();
        extras.putBoolean("BOARD_NOTIFICATION", true);
        boardBuilder.addExtras(extras);

        return boardBuilder.build();
    }

    private NotificationChannel getBoardNotificationChannel() {
        return NotificationChannels.INSTANCE.boardNotificationChannel();
    }

}
