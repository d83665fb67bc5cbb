package com.veldaren.rocketl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.settings.SettingsLauncherActivity;

public class MainLauncher extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);
    }

    /** The settings button of activity_main_launcher. */
    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsLauncherActivity.class));
    }
}
