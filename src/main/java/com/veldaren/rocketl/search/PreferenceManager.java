/*
 * Wraps the private "search_prefs" file in a lazily built singleton. The first caller's
 * application is used, and the arguments of later calls are ignored.
 */
package com.veldaren.rocketl.search;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/** The search screen's own settings. */
public class PreferenceManager {
    private static PreferenceManager instance;
    private final SharedPreferences preferences;

    private PreferenceManager(Application application) {
        preferences = application.getSharedPreferences("search_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceManager getInstance(Application application) {
        if (instance == null) {
            instance = new PreferenceManager(application);
        }
        return instance;
    }

    public void setSearchEngine(String engine) {
        // apply makes the value visible to later reads at once but writes it to disk
        // asynchronously.
        preferences.edit().putString("search_engine", engine).apply();
    }

    public boolean getGoogleSearchSuggestionsEnabled() {
        // Defaults to true, so web suggestions stay on until this flag is turned off.
        return preferences.getBoolean("google_search_suggestions", true);
    }
}
