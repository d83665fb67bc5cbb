/*
 * Binds services through the application context, so bindings outlive any activity. It remembers
 * the connection used for each component, so a second bind of the same component first unbinds the
 * earlier one. Callers that pass no connection get an empty one.
 */
package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** Binds the app's services with the application context and keeps one connection a service. */
public class ServicesManager {
    private final Context context;
    private final Map<ComponentName, ServiceConnection> connections = new HashMap<>();

    public ServicesManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceConnection bound = connection != null ? connection : new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // An intent with no explicit component is bound but not recorded, so unbindService cannot
        // later release it.
        ComponentName component = intent.getComponent();
        unbindService(component);
        boolean ok = context.bindService(intent, bound, flags);
        // The connection is recorded only when binding succeeded, because unbinding a connection
        // that was never bound throws.
        if (ok && component != null) {
            connections.put(component, bound);
        }
        return ok;
    }

    public void unbindService(ComponentName component) {
        // remove both finds and forgets the connection, so a second call for the same component
        // does nothing.
        ServiceConnection connection = connections.remove(component);
        if (connection != null) {
            context.unbindService(connection);
        }
    }

    /** Starts the board notification (messenger shortcuts in the notification shade). */
    public void startCustomOptionsNotification() {
        context.startService(new Intent().setClassName(context, "com.veldaren.rocketl.customcontent.sms.boardnotification.BoardNotificationService"));
    }
}
