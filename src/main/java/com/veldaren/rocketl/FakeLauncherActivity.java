package com.veldaren.rocketl;

import android.app.Activity;

/** A second HOME activity, disabled in the manifest; enabled for a moment it makes Android offer the home chooser. */
public class FakeLauncherActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
