package com.veldaren.rocketl;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.myhomescreen.messenger.home.emoji.lite.R;

public class MainLauncher extends AppCompatActivity {
    public FirebaseAnalytics mFirebaseAnalytics;
    public AppEventsLogger appEventsLogger;
    /** Set while the inbox page shows, so that its ad impressions count. */
    public static boolean recordInboxTabPlacementImpressionFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main_launcher);
    }

    /** Ad impressions count while the launcher is in the foreground. */
    public boolean shouldRecordImpression() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }
}
