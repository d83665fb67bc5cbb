package com.veldaren.rocketl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.customcontent.sms.WalkthroughActivity;
import com.veldaren.rocketl.customcontent.sms.walkthrough.MainDefaultDialog;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.settings.SettingsLauncherActivity;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.walkthrough.WalkthroughDialogFragment;

public class MainLauncher extends AppCompatActivity implements WalkthroughDialogFragment.OnWalkthroughListener {
    public FirebaseAnalytics mFirebaseAnalytics;
    public AppEventsLogger appEventsLogger;
    /** Set while the inbox page shows, so that its ad impressions count. */
    public static boolean recordInboxTabPlacementImpressionFlag;
    /** walkthrough: the running launcher, and true while the messenger walkthrough starts. */
    public static MainLauncher mainLauncher;
    public static boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        appEventsLogger = AppEventsLogger.newLogger(this);
        setContentView(R.layout.activity_main_launcher);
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
    }

    // defaultlauncher: records the conversion once the app is the default home
    @Override
    protected void onResume() {
        super.onResume();
        DefaultLauncher.trackDefaultConversions(this);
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
