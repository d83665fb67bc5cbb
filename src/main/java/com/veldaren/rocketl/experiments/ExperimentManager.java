package com.veldaren.rocketl.experiments;

import android.content.Context;
import android.content.SharedPreferences;

import com.myhomescreen.messenger.home.emoji.lite.R;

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

    /** Whether the ad feed mixes ADP native ads into its articles. */
    public boolean isFeedNativeAdpAdEnabled() {
        return "on".equals(treatment("feed_native_adp_ad", "on", "off"));
    }

    /** One ADP ad in the feed every this many articles. */
    public int getFeedNativeAdpAdFrequency() {
        return Integer.parseInt(treatment("feed_native_adp_ad_frequency", "4", "6", "8"));
    }

    /** The topic of the coupon launcher's featured articles, when one is set. */
    public String getFeaturedArticleTag() {
        return preferences.getString("featured_article_tag", null);
    }

    /** The quick search bar's background. */
    public int getQsbDrawable() {
        return "rounded".equals(treatment("qsb_drawable", "rounded", "square"))
                ? R.drawable.qsb_background_rounded : R.drawable.qsb_background_square;
    }

    public boolean showFunctionDefaultOverlay() {
        return "on".equals(treatment("function_default_overlay", "on", "off"));
    }

    /** Whether DefaultLauncherService reminds the user to make the app the default home. */
    public boolean isDefaultServiceEnabled() {
        return "on".equals(treatment("default_service", "on", "off"));
    }

    /** On: the inbox takes its ads from the ADP server instead of AdMob. */
    public boolean getAdMobKillSwitchState() {
        return "on".equals(treatment("admob_kill_switch", "off"));
    }

    public boolean shouldShowIconBadges() {
        return "on".equals(treatment("icon_badges", "on"));
    }

    /** The inbox list's ad rows: several, one every adInsertPosition() rows, or one on top. */
    public boolean showMultipleAdsInList() {
        return "on".equals(treatment("inbox_multiple_ads", "on", "off"));
    }

    public int adInsertPosition() {
        return Integer.parseInt(treatment("inbox_ad_insert_position", "5", "7"));
    }

    /** How long an inbox ad not yet seen may be shown again, in ms. */
    public long getInboxMessengerCacheTime() {
        return Long.parseLong(treatment("inbox_messenger_cache_time", "3600000"));
    }

    public String getMessengerInboxAdStyling() {
        return treatment("messenger_inbox_ad_styling", "default");
    }

    public String getMessengerAdUnitButtonColor() {
        return treatment("messenger_ad_unit_button_color", "#0178D4");
    }

    public String getMessengerAdUnitIconUrl() {
        return treatment("messenger_ad_unit_icon_url", "");
    }

    public String getMessengerAdUnitTextLines() {
        return treatment("messenger_ad_unit_text_lines", "2");
    }

    public String getMessengerAdUnitButtonTextColor() {
        return treatment("messenger_ad_unit_button_text_color", "#FFFFFF");
    }

    public String getMessengerAdUnitButtonRoundCorner() {
        return treatment("messenger_ad_unit_button_round_corner", "8");
    }

    public String getMessengerAdUnitButtonSize() {
        return treatment("messenger_ad_unit_button_size", "regular");
    }
}
