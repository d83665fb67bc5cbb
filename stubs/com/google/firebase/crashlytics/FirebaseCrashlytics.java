// Stand-in for Firebase Crashlytics (not served): keeps the user id and custom keys that crash reports would carry.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, String> keys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserId(String id) {
        keys.put("userId", id);
    }

    /** A breadcrumb a crash report would carry; goes to Logcat. */
    public void log(String message) {
        android.util.Log.d("FirebaseCrashlytics", message);
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }
}
