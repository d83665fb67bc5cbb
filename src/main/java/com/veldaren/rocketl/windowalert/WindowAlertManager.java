/*
 * Process-wide registry of overlay alerts by id: addAlert shows the alert through
 * WindowAlertService and then stores it, and the service's timed dismiss calls removeAlert. The
 * map methods synchronize on the single instance, and LinkedHashMap keeps insertion order.
 */
package com.veldaren.rocketl.windowalert;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the overlay alerts by id while WindowAlertService shows them. */
public class WindowAlertManager {
    private static final WindowAlertManager INSTANCE = new WindowAlertManager();
    private final Map<String, WindowAlert> alerts = new LinkedHashMap<>();

    public interface WindowAlertTransaction {
        void onReady();

        void onError(Throwable error);
    }

    public static WindowAlertManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calls onReady on the caller's thread at once; a RuntimeException from it goes to onError
     * instead of propagating.
     */
    public void beginTransaction(WindowAlertTransaction transaction) {
        try {
            transaction.onReady();
        } catch (RuntimeException e) {
            transaction.onError(e);
        }
    }

    public synchronized WindowAlert getAlert(String id) {
        return alerts.get(id);
    }

    public synchronized void addAlert(WindowAlert alert) {
        WindowAlertService.show(alert);
        alerts.put(alert.id, alert);
    }

    synchronized void removeAlert(String id) {
        alerts.remove(id);
    }
}
