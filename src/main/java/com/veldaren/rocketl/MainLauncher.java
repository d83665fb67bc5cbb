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
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher;
import com.veldaren.rocketl.settings.SettingsLauncherActivity;
import com.veldaren.rocketl.util.Utils;

public class MainLauncher extends AppCompatActivity {
    public FirebaseAnalytics mFirebaseAnalytics;
    public AppEventsLogger appEventsLogger;
    /** Set while the inbox page shows, so that its ad impressions count. */
    public static boolean recordInboxTabPlacementImpressionFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        appEventsLogger = AppEventsLogger.newLogger(this);
        setContentView(R.layout.activity_main_launcher);
        trackNewsChange(getIntent());
        DefaultLauncher.showSystemDefaultDialog(this);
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
