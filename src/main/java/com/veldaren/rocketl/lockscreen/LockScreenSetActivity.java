/*
 * One layout serves both modes, which are told apart once in onCreate and fixed for the activity's
 * life. The button dispatches to setCode or unlock. Setting mode saves the typed code, enables the
 * lock screen in settings and binds LockScreenService. Lock mode reads the type from settings
 * instead of the intent.
 */
package com.veldaren.rocketl.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

/**
 * Started for a result with "pref_unlock_type", it sets the code of that unlock type, turns the
 * lockscreen on and hands the type back. Started by LockScreenService, it is the lock screen:
 * Swipe unlocks at a tap, PIN and Pattern (the pattern's dots as digits) when the code matches.
 */
public class LockScreenSetActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private EditText codeView;
    private String unlockType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen_set);
        prefs = getSharedPreferences("lockscreen", Context.MODE_PRIVATE);
        // getCallingActivity is non-null only for startActivityForResult, so a plain start from
        // the service means lock mode.
        final boolean setting = getCallingActivity() != null;
        unlockType = setting ? getIntent().getStringExtra("pref_unlock_type")
                : SettingsItemPresenter.getInstance(this).getUnlockMechanism();
        codeView = findViewById(R.id.lockscreen_code);
        // Swipe needs no code, so the field is hidden and the button alone unlocks.
        codeView.setVisibility("Swipe".equals(unlockType) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.lockscreen_type)).setText(unlockType);
        TextView button = findViewById(R.id.lockscreen_button);
        button.setText(setting ? R.string.lockscreen_set : R.string.lockscreen_unlock);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setting) setCode(); else unlock();
            }
        });
    }

    private void setCode() {
        String code = codeView.getText().toString();
        // An empty code is ignored and the activity stays open, so setting mode cannot save an
        // empty code.
        if (TextUtils.isEmpty(code)) return;
        // One key serves all unlock types, so saving a code for a new type overwrites the previous
        // code.
        prefs.edit().putString("code", code).apply();
        SettingsItemPresenter.getInstance(this).setLockScreenEnabled(true, unlockType);
        // BIND_AUTO_CREATE creates the service if it is not running, and the service's onCreate
        // registers the screen-off receiver.
        LauncherApp.servicesManager.bindService(new Intent(this, LockScreenService.class), null,
                Context.BIND_AUTO_CREATE);
        setResult(RESULT_OK, new Intent().putExtra("pref_unlock_type", unlockType));
        finish();
    }

    private void unlock() {
        // If no code was ever saved, getString returns null and no typed text equals it. A wrong
        // code clears the field for another try.
        if ("Swipe".equals(unlockType) || codeView.getText().toString().equals(prefs.getString("code", null))) {
            finish();
        } else {
            codeView.setText("");
        }
    }
}
