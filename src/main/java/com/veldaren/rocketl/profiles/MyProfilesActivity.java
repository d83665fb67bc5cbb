/*
 * Builds its content in code, with a single TextView showing the profiles title as the whole
 * content view and no layout file.
 */
package com.veldaren.rocketl.profiles;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.myhomescreen.messenger.home.emoji.lite.R;

/** The launcher profiles screen; it shows its title. */
public class MyProfilesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.settings_launcher_profiles);
        setContentView(title);
    }
}
