package com.veldaren.rocketl;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.myhomescreen.messenger.home.emoji.lite.R;

public class MainLauncher extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);
    }
}
