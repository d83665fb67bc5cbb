package com.veldaren.rocketl;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.myhomescreen.messenger.home.emoji.lite.R;

public class MainLauncher extends AppCompatActivity {
    public FirebaseAnalytics mFirebaseAnalytics;
    public AppEventsLogger appEventsLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main_launcher);
    }
}
