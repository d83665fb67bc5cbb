package com.veldaren.rocketl.animations;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.myhomescreen.messenger.home.emoji.lite.R;

/** The launcher animation settings screen; it shows its title. */
public class AnimationSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.settings_launcher_animations);
        setContentView(title);
    }
}
