/*
 * Hosts the launcher settings screen and puts a SettingsLauncherFragment into the
 * settings_main_fragment_container layout slot the first time the activity is created.
 */
package com.veldaren.rocketl.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.myhomescreen.messenger.home.emoji.lite.R;

public class SettingsLauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher_settings);
        // A recreated activity gets its fragment back from the saved state, so it is added once.
        if (savedInstanceState != null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is tagged with its simple class name, so it can later be looked up by that
        // tag.
        transaction.add(R.id.settings_main_fragment_container, SettingsLauncherFragment.newInstance(),
                SettingsLauncherFragment.class.getSimpleName());
        transaction.commit();

    }
}
