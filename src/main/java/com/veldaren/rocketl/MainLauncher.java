package com.veldaren.rocketl;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.customcontent.sms.WalkthroughActivity;
import com.veldaren.rocketl.customcontent.sms.boardnotification.BoardNotificationMLService;
import com.veldaren.rocketl.customcontent.sms.walkthrough.MainDefaultDialog;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher;
import com.veldaren.rocketl.iap.IAPOrigin;
import com.veldaren.rocketl.iap.walkthrough.IapPremiumFragment;
import com.veldaren.rocketl.search.SearchActivity;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.settings.SettingsLauncherActivity;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.walkthrough.WalkthroughDialogFragment;

import pub.devrel.easypermissions.EasyPermissions;

public class MainLauncher extends Launcher implements WalkthroughDialogFragment.OnWalkthroughListener {
    /** Actions that open the inbox page: the messenger icon and the quick-settings SMS button, and the way back from a chat or its notification. */
    public static final String ACTION_VIEW_SMS = "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_SMS";
    public static final String ACTION_VIEW_INBOX_FROM_CHAT = "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_INBOX_FROM_CHAT";
    /** The Messenger Lite board notification's search button. */
    public static final String ACTION_VIEW_OPEN_NOTIFICATION_PANEL = "com.myhomescreen.messenger.home.emoji.lite.action.VIEW_OPEN_NOTIFICATION_PANEL";
    private SMSInboxView inboxView;
    public FirebaseAnalytics mFirebaseAnalytics;
    public AppEventsLogger appEventsLogger;
    /** Set while the inbox page shows, so that its ad impressions count. */
    public static boolean recordInboxTabPlacementImpressionFlag;
    /** walkthrough: the running launcher, and true while the messenger walkthrough starts. */
    public static MainLauncher mainLauncher;
    public static boolean isLoading;
    /** Swipes between the pages: to the right on home shows the inbox, to the left on the inbox (its drawer closed) shows home. */
    private GestureDetector swipes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainLauncher = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        appEventsLogger = AppEventsLogger.newLogger(this);
        setContentView(R.layout.activity_main_launcher);
        inboxView = findViewById(R.id.sms_inbox);
        workspace.addPage(inboxView);
        workspace.addPage(findViewById(R.id.launcher_home));
        findViewById(R.id.launcher_sms_icon).setTag(new ItemInfo(new Intent(this, com.veldaren.rocketl.customcontent.sms.DummySmsIconActivity.class)));
        swipes = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                if (down == null || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                int page = workspace.getCurrentPage();
                DrawerLayout drawer = inboxView.findViewById(R.id.mDrawerLayout);
                if (velocityX > 0 && page == 1) workspace.setCurrentPage(0);
                else if (velocityX < 0 && page == 0 && !drawer.isDrawerOpen(inboxView.findViewById(R.id.messenger_nv))) workspace.setCurrentPage(1);
                else return false;
                return true;
            }
        });
        showInbox(getIntent());
        showBoardScreen(getIntent());
        trackNewsChange(getIntent());
        DefaultLauncher.showSystemDefaultDialog(this);
        mainLauncher = this;
        if (!SettingsItemPresenter.getInstance(this).hasShownWalkthrough() && savedInstanceState == null)
            new WalkthroughDialogFragment().show(getSupportFragmentManager(), "walkthrough");
    }

    /** The first-run dialog hands on to the messenger's onboarding once; after it MainDefaultDialog asks again. */
    @Override
    public void onWalkthroughDismiss() {
        if (isFinishing() || DefaultLauncher.isDefaultLauncher(getApplication())) return;
        if (SettingsItemPresenter.getInstance(this).getSmsPromptCount() == 0) {
            isLoading = true;
            startActivity(new Intent(this, WalkthroughActivity.class));
        } else if (getSupportFragmentManager().findFragmentByTag("default_dialog") == null)
            getSupportFragmentManager().beginTransaction().add(MainDefaultDialog.Companion.newInstance("walkthrough_default_prompt_2nd"), "default_dialog").commitNowAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        if (mainLauncher == this) mainLauncher = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        trackNewsChange(intent);
        setIntent(intent);
        DefaultLauncher.showSystemDefaultDialog(this);
        showInbox(intent);
        showBoardScreen(intent);
    }

    /** The board notification's premium button shows the premium offer, its search button the search screen. */
    private void showBoardScreen(Intent intent) {
        if (BoardNotificationMLService.ACTION_VIEW_NOTIFICATION_PANEL_AND_SHOW_IAP_PREMIUM.equals(intent.getAction()))
            IapPremiumFragment.Companion.create(Placement.NOTIFICATION_PANEL, IAPOrigin.UNKNOWN, IapPremiumFragment.SecondPromptType.NONE).show(getSupportFragmentManager(), "Iap");
        else if (ACTION_VIEW_OPEN_NOTIFICATION_PANEL.equals(intent.getAction()))
            startActivity(new Intent(this, SearchActivity.class));
    }

    /** The inbox page for its actions, else home. */
    private void showInbox(Intent intent) {
        workspace.setCurrentPage(ACTION_VIEW_SMS.equals(intent.getAction()) || ACTION_VIEW_INBOX_FROM_CHAT.equals(intent.getAction()) ? 0 : 1);
    }

    /** The messenger icon of home. */
    public void openMessages(View view) {
        startActivity(((ItemInfo) view.getTag()).getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DefaultLauncher.trackDefaultConversions(this);
        if (workspace.getCurrentPage() == 0) inboxView.onContentShown(true);
    }

    /** A swipe that changes the page ends as a cancel for the views under it; every other touch reaches them as before. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipes.onTouchEvent(ev)) ev.setAction(MotionEvent.ACTION_CANCEL);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (workspace.getCurrentPage() == 0) workspace.setCurrentPage(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        inboxView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, inboxView);
    }

    /** Settings comes back with DISABLE_NEWS or ENABLE_NEWS and the event to track. */
    private void trackNewsChange(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.endsWith("_NEWS")) Utils.trackEvent(intent.getStringExtra("extra_event"));
    }

    /** The settings button of activity_main_launcher. */
    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsLauncherActivity.class));
    }

    /** Ad impressions count while the launcher is in the foreground. */
    public boolean shouldRecordImpression() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }
}
