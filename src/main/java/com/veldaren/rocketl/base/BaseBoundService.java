/*
 * Gives bound clients a binder that holds this service, from which getService returns it. A start
 * request returns START_STICKY, so the system restarts the service if it kills it.
 */
package com.veldaren.rocketl.base;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** A service that its clients bind to, reaching it through {@link NotificationServiceBinder}. */
public abstract class BaseBoundService extends Service {
    private final IBinder binder = new NotificationServiceBinder<>(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public static class NotificationServiceBinder<T extends BaseBoundService> extends Binder {
        /**
         * The binder keeps a reference to the service for as long as the binder itself is kept.
         */
        private final T service;

        NotificationServiceBinder(T service) {
            this.service = service;
        }

        public T getService() {
            return service;
        }
    }
}
