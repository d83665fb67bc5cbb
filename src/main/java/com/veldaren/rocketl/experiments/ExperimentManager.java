package com.veldaren.rocketl.experiments;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A/B experiments: each device is put in one treatment of an experiment the first time it is
 * asked, and stays there. The treatments go with every tracked event through getConfigMap.
 */
public class ExperimentManager {
    private final SharedPreferences preferences;
    private final Random random = new Random();

    public ExperimentManager(Context context) {
        preferences = context.getSharedPreferences("experiments", Context.MODE_PRIVATE);
    }

    /** A new map of experiment name to treatment; callers may change it. */
    public HashMap<String, String> getConfigMap() {
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return map;
    }

    private synchronized String treatment(String experiment, String... treatments) {
        String treatment = preferences.getString(experiment, null);
        if (treatment == null) {
            treatment = treatments[random.nextInt(treatments.length)];
            preferences.edit().putString(experiment, treatment).apply();
        }
        return treatment;
    }

    /** "a" white guidance toast, "b" blue one, "c" none. */
    public String showDefaultOverlay() {
        return treatment("default_overlay", "a", "b", "c");
    }

    public boolean shouldShowCustomContentNativeAdUnitCta() {
        return "on".equals(treatment("custom_content_native_ad_unit_cta", "on", "off"));
    }

    public boolean showFunctionDefaultOverlay() {
        return "on".equals(treatment("function_default_overlay", "on", "off"));
    }

    /** Whether DefaultLauncherService reminds the user to make the app the default home. */
    public boolean isDefaultServiceEnabled() {
        return "on".equals(treatment("default_service", "on", "off"));
    }
}
