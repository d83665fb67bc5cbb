/*
 * Listens for screen-off broadcasts from creation to destruction, and each one brings up the lock
 * screen activity.
 */
package com.veldaren.rocketl.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.veldaren.rocketl.base.BaseBoundService;

/** While bound, shows the lock screen (LockScreenSetActivity) each time the screen turns off. */
public class LockScreenService extends BaseBoundService {

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NEW_TASK is required because a service has no task to start an activity in.
            startActivity(new Intent(context, LockScreenSetActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Not exported, so only system broadcasts such as screen-off, and the app's own, reach
        // this receiver.
        ContextCompat.registerReceiver(this, screenOffReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super ensures the receiver never outlives the service.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }
}
