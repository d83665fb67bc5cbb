package com.veldaren.rocketl;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher;

public class MainLauncher extends AppCompatActivity {
    public FirebaseAnalytics mFirebaseAnalytics;
    public AppEventsLogger appEventsLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        appEventsLogger = AppEventsLogger.newLogger(this);
        setContentView(R.layout.activity_main_launcher);
        DefaultLauncher.showSystemDefaultDialog(this);
    }

    // defaultlauncher: the "set as default" notification's tap, and the conversion once default
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        DefaultLauncher.showSystemDefaultDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DefaultLauncher.trackDefaultConversions(this);
    }
}
