/*
 * Turns incoming push messages into Android notifications, and handles each new messaging token.
 * onNewToken reports the token as a tracked event. On the messenger launcher it also subscribes to
 * fixed topics plus one random test topic. onMessageReceived reads the title, body and routing
 * keys from the message and tracks receipt on the main thread. It then builds two notification
 * variants (custom layouts and a standard big-text one), picks a target activity or broadcast from
 * pushType, and posts one variant under a random id. Image loading through Glide blocks the
 * calling thread until the bitmap arrives or fails.
 */
package com.veldaren.rocketl.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.Launcher;
import com.veldaren.rocketl.customcontent.sms.SmsPlacement;
import com.veldaren.rocketl.emojistore.ui.CurrencyActivity;
import com.veldaren.rocketl.emojistore.ui.EmojiActivity;
import com.veldaren.rocketl.emojistore.ui.SeasonalPushActivity;
import com.veldaren.rocketl.iap.DiscountActivity;
import com.veldaren.rocketl.iap.IapActivity;
import com.veldaren.rocketl.notifications.NotificationChannels;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

/**
 * Keeps no fields, so each message is handled from its own payload alone.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The token is reported first; topic subscriptions happen only when
     * LauncherUtils.isMessengerLauncher() is true.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);

        if (LauncherUtils.isMessengerLauncher()) {
            FirebaseMessaging.getInstance().subscribeToTopic("sms_all");
            FirebaseMessaging.getInstance().subscribeToTopic("sms_non_subscribers");
            FirebaseMessaging.getInstance().subscribeToTopic("sms_walkthrough_not_completed");
            FirebaseMessaging.getInstance().subscribeToTopic("sms_non_defaulters");

            FirebaseMessaging.getInstance().subscribeToTopic("messenger_home_push_message");

            // nextInt(3) yields 0, 1 or 2, so exactly one of the three test topics is joined, each
            // with about one-in-three odds; subscriptions are never undone and the draw repeats on
            // every token refresh, so a device can end up in more than one test group over time.
            int groupId = new Random().nextInt(3);
            if(groupId == 0)
                FirebaseMessaging.getInstance().subscribeToTopic("sms_test_a");
            else if(groupId == 1)
                FirebaseMessaging.getInstance().subscribeToTopic("sms_test_b");
            else if(groupId == 2)
                FirebaseMessaging.getInstance().subscribeToTopic("sms_test_c");
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The notification payload wins when present; otherwise the data keys "title" and "body"
        // are used with empty-string defaults. A null title from the notification payload is
        // replaced by the app name in the builders below.
        String title = "";
        String description = "";
        if (remoteMessage.getNotification() == null) {
            title = (remoteMessage.getData().get("title") != null) ? remoteMessage.getData().get("title") : "";
            description = (remoteMessage.getData().get("body") != null) ? remoteMessage.getData().get("body") : "";
        } else {
            title = remoteMessage.getNotification().getTitle();
            description = remoteMessage.getNotification().getBody();
        }
        String url = remoteMessage.getData().get("url");
        String pushType = remoteMessage.getData().get("pushType");
        String articleId = remoteMessage.getData().get("articleid");
        // A missing pushId becomes "none", so the tracked params and activity extras always carry
        // a push id value.
        String pushId = (remoteMessage.getData().get("pushId") != null) ? remoteMessage.getData().get("pushId") : "none";
        String pushImage = remoteMessage.getData().get("imageUrl");
        String template = "";
        if (remoteMessage.getData().get("template") != null) {
            template = remoteMessage.getData().get("template");
        }
        // pushType and template are added only when present, so the push_received event omits
        // those keys rather than sending empty values.
        final Map<String, String> params = new HashMap<>();
        if (pushType != null) {
            params.put("pushType",pushType);
        }
        params.put("pushId", pushId);
        if(!template.isEmpty()){
            params.put("template",template);
        }
        // The tracking call is queued to the main looper, so it runs asynchronously on the main
        // thread rather than inline on the thread delivering the message.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Utils.trackEvent("push_received", remoteMessage.getMessageId(), params, false);
            }
        });

        // Both custom layouts are filled even when the standard builder ends up being the one
        // posted.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.sms_custom_push);
        RemoteViews contentViewExpanded = new RemoteViews(getPackageName(), R.layout.sms_custom_push_expanded);

        // Only "dark" and "blue" swap the background; any other template keeps the layouts' own
        // background.
        if(template.equals("dark")) {
            contentView.setImageViewResource(R.id.sms_push_bg, R.drawable.bg_notification_dark);
            contentViewExpanded.setImageViewResource(R.id.sms_push_bg_expanded, R.drawable.bg_notification_dark);
        } else if (template.equals("blue")) {
            contentView.setImageViewResource(R.id.sms_push_bg, R.drawable.bg_notification_blue);
            contentViewExpanded.setImageViewResource(R.id.sms_push_bg_expanded, R.drawable.bg_notification_blue);
        }

        // Glide's submit(128, 128).get() waits until a 128 by 128 bitmap is decoded. Any failure
        // is caught and logged, leaving the icon views as the layouts define them, and the
        // notification is still built.
        try {
            if(pushImage != null){
                Bitmap iconBmp = Glide.with(this)
                        .asBitmap()
                        .load(pushImage)
                        .submit(128, 128).get();
                contentView.setImageViewBitmap(R.id.sms_push_icon, iconBmp);
                contentViewExpanded.setImageViewBitmap(R.id.sms_push_icon_expanded, iconBmp);
            } else {
                contentView.setImageViewResource(R.id.sms_push_icon, R.drawable.ic_sms_notif_crown);
                contentViewExpanded.setImageViewResource(R.id.sms_push_icon_expanded, R.drawable.ic_sms_notif_crown);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The collapsed layout shows only the title; the description appears only in the expanded
        // layout.
        contentView.setTextViewText(R.id.sms_push_title,title);
        contentViewExpanded.setTextViewText(R.id.sms_push_title_expanded,title);
        contentViewExpanded.setTextViewText(R.id.sms_push_description_expanded,description);

        // The custom-layout variant is posted only for the messenger launcher with a dark or blue
        // template. Its random group key means separate pushes are almost never bundled together.
        NotificationCompat.Builder contentViewNotifBuilder = new NotificationCompat.Builder(this, NotificationChannels.INSTANCE.getFIREBASE_ID())
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title != null? title : getString(mystickers.com.stickerlibrary.R.string.app_name))
                .setContentText(description)
                .setAutoCancel(true)
                .setGroup("" + new Random().nextInt())
                .setCustomContentView(contentView)
                .setCustomBigContentView(contentViewExpanded)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);


        // The standard variant is used in every other case; big-text style shows the full
        // description, tinted with the primary colour.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationChannels.INSTANCE.getFIREBASE_ID())
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title != null? title : getString(mystickers.com.stickerlibrary.R.string.app_name))
                .setContentText(description)
                .setAutoCancel(true)
                .setGroup("" + new Random().nextInt())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                .setColor(getApplicationContext().getResources().getColor(R.color.primary));

        // This second load also skips an empty URL and uses the application context; the bitmap
        // becomes the large icon of the standard variant only.
        if (pushImage != null && !pushImage.isEmpty()) {
            try {
                Bitmap iconBmp = Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(pushImage)
                        .submit(128, 128).get();
                notificationBuilder.setLargeIcon(iconBmp);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }


        // With no pushType nothing is shown; only the receipt event above is tracked.
        if (pushType != null) {
            Intent i = null;
            // Store-type pushes open their activity with SINGLE_TOP and pass the push placement
            // location and push id as extras.
            if (pushType.equals("messenger_iap")) {
                i = new Intent(getApplicationContext(),  IapActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("event_source", SmsPlacement.PUSH_NOTIFICATION.getLocation());
                i.putExtra("push_id", pushId);
            } else if(pushType.equals("messenger_discount")) {
                i = new Intent(getApplicationContext(),  DiscountActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("event_source", SmsPlacement.PUSH_NOTIFICATION.getLocation());
                i.putExtra("push_id", pushId);
            }else if(pushType.equals("messenger_survey")){
                // A survey with a url opens it in whichever app handles ACTION_VIEW for that URI,
                // otherwise the Launcher activity; neither branch sets intent flags.
                if(url != null){
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                }else {
                    i = new Intent(getApplicationContext(),  Launcher.class);
                }
            }else if (pushType.equals("messenger_seasonal")){
                // Seasonal pushes read their fields from the data map only, including the raw
                // "title" key and a separate "image" key. Each missing value falls back to a fixed
                // default before it is handed to SeasonalPushActivity.
                String buttonText = remoteMessage.getData().get("buttonText");
                String originalPrice = remoteMessage.getData().get("originalPrice");
                String seasonalTitle = remoteMessage.getData().get("title");
                String imageUrl = remoteMessage.getData().get("image");
                String seasonalDescription = remoteMessage.getData().get("description");

                if(buttonText == null){
                    buttonText = "Get this deal!";
                }

                if(originalPrice == null){
                    originalPrice = "$17.99";
                }

                if(seasonalTitle == null){
                    seasonalTitle = "Emojis are ready!";
                }

                if (imageUrl == null){
                    imageUrl = "1";
                }

                if(seasonalDescription == null){
                    seasonalDescription = "Seasonal Emojis +3100 Coins";
                }

                i = new Intent(getApplicationContext(), SeasonalPushActivity.class);
                i.putExtra("buttonText", buttonText);
                i.putExtra("originalPrice", originalPrice);
                i.putExtra("title", seasonalTitle);
                i.putExtra("image", imageUrl);
                i.putExtra("description", seasonalDescription);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            }
            else if(pushType.equals("messenger_emoji")){
                i = new Intent(getApplicationContext(),  EmojiActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("event_source", SmsPlacement.PUSH_NOTIFICATION.getLocation());
                i.putExtra("push_id", pushId);
            }
            else if(pushType.equals("messenger_coins")){
                i = new Intent(getApplicationContext(),  CurrencyActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("event_source", SmsPlacement.PUSH_NOTIFICATION.getLocation());
                i.putExtra("push_id", pushId);
            }
            else if(pushType.equals("read_receipt")){
                // Read receipts are relayed as a broadcast carrying the pixel id and return early,
                // so no notification is built, shown or counted as shown.
                Utils.trackEvent("inbox_received_read_receipt");
                String pixelId = remoteMessage.getData().get("pixelId");
                Timber.d("Received message from firebase: "+pixelId);
                Intent readIntent = new Intent("action_read_receipt");
                readIntent.putExtra("read_receipt_pixel_id", pixelId);
                sendBroadcast(readIntent);
                return;
            }
            else {
                // Unknown push types open the url or the Launcher. NEW_TASK with CLEAR_TASK starts
                // a fresh task, and from_push marks the origin for the receiving screen.
                if(url != null){
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                }else {
                    i = new Intent(getApplicationContext(),  Launcher.class);
                }
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("from_push", true);
            }

            // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there; older versions get FLAG_UPDATE_CURRENT alone.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
            // A fresh request code per push keeps each notification's own extras; with a shared
            // code FLAG_UPDATE_CURRENT would give earlier notifications the newest push's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), i, flag);
            notificationBuilder.setContentIntent(pendingIntent);
            // Both builders share one PendingIntent, so a tap leads to the same place whichever
            // variant is posted.
            contentViewNotifBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channels exist only from Android 8. Recreating an existing channel id
                    // changes nothing beyond name and description, so this can run on every shown
                    // push.
                    notificationManager.createNotificationChannel(getNotificationChannel());
                }

                // A random notification id gives each push its own entry instead of replacing the
                // previous one; only an id collision would overwrite an older notification.
                if (LauncherUtils.isMessengerLauncher() && (template.equals("dark") || template.equals("blue"))) {
                    notificationManager.notify(new Random().nextInt(), contentViewNotifBuilder.build());
                } else {
                    notificationManager.notify(new Random().nextInt(), notificationBuilder.build());
                }


                // This is counted only after notify; a null NotificationManager skips both posting
                // and this event.
                Utils.trackEvent("push_notification_shown");
            }
        }
    }

    /**
     * Returns the shared firebase channel from NotificationChannels; it is registered on each
     * shown push from Android 8 onward.
     */
    NotificationChannel getNotificationChannel() {
        return NotificationChannels.INSTANCE.firebaseChannel();
    }

    /**
     * Reports the token only through the tracking call below, posted to the main looper, with the
     * token under the fb_token key.
     */
    private void sendRegistrationToServer(String token) {
        Timber.d("Refreshed token: %s", token);
        final Handler handler = new Handler(Looper.getMainLooper());
        Map<String, String> params = new HashMap<>();
        params.put("fb_token", token);

        handler.post(() -> {
            Utils.trackEvent("fb_token_refresh", null, params, true);
        });
    }
}
