/*
 * Keeps the app's settings in one private preference file and builds the rows of a settings screen
 * from them. A single shared instance is made on first use from the application context, and its
 * constructor opens the file once. Every getter and setter after that reads or writes that one
 * handle. The row lists are built from string arrays and the current preference values, so the
 * search engine row reflects whatever setEnabledSearchEngine last stored. Most setters write with
 * apply, so later reads see the value at once while it reaches disk in the background;
 * setRightSwipeShown and setWalkThroughShown use commit instead.
 */
package com.veldaren.rocketl.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.search.PreferenceManager;
import com.veldaren.rocketl.util.LauncherUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsItemPresenter {
    //region instance variables and constructor

    private SharedPreferences sharedPreferences;

    /**
     * Volatile so that a thread which sees a non-null value also sees the fully built instance
     * with its preference handle already set.
     */
    private static volatile SettingsItemPresenter instance;

    /**
     * Double-checked creation: the unlocked test skips the lock once the instance exists, and the
     * second test under the lock stops two threads that both saw null from building two instances.
     * Only the first call uses the context; later calls return the existing instance and ignore
     * the argument.
     */
    public static SettingsItemPresenter getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsItemPresenter.class) {
                if (instance == null) {
                    instance = new SettingsItemPresenter(context);
                }
            }
        }
        return instance;
    }

    private SettingsItemPresenter(Context context) {
        // Switching to the application context means this process-long singleton holds no activity
        // or other shorter-lived context that the caller passed in.
        context = context.getApplicationContext();
        // init sets the preference handle that every accessor dereferences, so it must finish here
        // before the instance is assigned and published.
        init(context);
    }
    //endregion

    //region methods for fetching list of setting items

    public List<SettingsItemModel> getItemModelList(Context context, boolean showUserConsentTile, boolean revokingUserConsent) {
        // Builds the settings rows in display order: news, search engine, consent, animations,
        // then the per-flavor extras. Example: for a package that matches no exclusion, with
        // showUserConsentTile true and revokingUserConsent false, the list is news, search engine,
        // the grant-consent row and animations. A security or FAQ row follows only when the
        // matching LauncherUtils check is true.
        List<SettingsItemModel> itemModelList = new ArrayList<>();
        // The news row is left out for the exact theme package name, for any package name
        // containing news or sports, and for finance builds.
        if (!(LauncherApp.application.getPackageName().equals("com.myhomescreen.theme")) && !(LauncherApp.application.getPackageName().contains("news")) &&
                !(LauncherApp.application.getPackageName().contains("sports")) && !(LauncherUtils.isFinanceLauncher())) {
            itemModelList.add(getNewsContentModel(context));
        }
        itemModelList.add(getSearchEngineSelectionModel(context));
        // The consent row appears only when the caller asks for it; revokingUserConsent then picks
        // its wording and icon in getGdprModel.
        if (showUserConsentTile) {
            itemModelList.add(getGdprModel(context, revokingUserConsent));
        }
        itemModelList.add(getAnimationModel(context));
        LauncherUtils.isWeatherLauncher();
        // The shield, sports and finance checks are independent, so a build that matches more than
        // one gets every matching row, in this order.
        if (LauncherUtils.isShieldLauncher()) {
            itemModelList.add(getSecuritySettingsModel(context));
        }
        if (LauncherUtils.isSportsLauncher()) {
            itemModelList.add(getSportsFAQModel(context));
        }
        if (LauncherUtils.isFinanceLauncher()) {
            itemModelList.add(getFinanceFAQModel(context));
        }
        if (!LauncherUtils.isCouponLauncher() && !LauncherUtils.isEmailLauncher()
                && !LauncherUtils.isMessengerLauncher()) {
            LauncherUtils.isSportsLauncher();
        }
        return itemModelList;
    }

    /**
     * Makes one row per entry of the weather animation array. The four names matched below get a
     * data string equal to the name itself. Any other entry keeps its text but gets no data
     * string.
     */
    public List<SettingsItemModel> getWeatherAnimations(Context context) {
        List<SettingsItemModel> itemModelList = new ArrayList<>();
        String[] items = context.getResources().getStringArray(R.array.array_weather_animations);
        for (String animation : items) {

            SettingsItemModel tempModel = new SettingsItemModel();
            tempModel.setText(animation);
            if ("Rainy".equals(animation)) {
                tempModel.setDataString(animation);
            } else if ("Snowy".equals(animation)) {
                tempModel.setDataString(animation);
            } else if ("Sunny".equals(animation)) {
                tempModel.setDataString(animation);
            } else if ("Cloudy".equals(animation)) {
                tempModel.setDataString(animation);
            }
            itemModelList.add(tempModel);
        }
        return itemModelList;
    }

    /**
     * Makes one row per search engine name. Each row's data string is the query prefix that the
     * search term is appended to. Any name other than the three matched here falls through to the
     * default prefix, which is the same value getEnabledSearchEngine returns when nothing is
     * stored.
     */
    public List<SettingsItemModel> getSearchEngineSelections(Context context) {
        List<SettingsItemModel> itemModelList = new ArrayList<>();
        String[] items = context.getResources().getStringArray(R.array.array_search_engines);
        for (String item : items) {
            SettingsItemModel tempModel = new SettingsItemModel();
            tempModel.setText(item);
            if ("Google".equals(item)) {
                // These exact prefixes are compared again in getSearchEngineSelectionModel to
                // recover the engine name. If one changes here but not there, the row shows the
                // fallback label.
                tempModel.setDataString("https://www.google.com/search?client=SMSLiteLauncher&ie=UTF-8&oe=UTF-8&q=");
            } else if ("Bing".equals(item)) {
                tempModel.setDataString("https://www.bing.com/search?q=");
            } else if ("DuckDuckGo".equals(item)) {
                tempModel.setDataString("https://duckduckgo.com/?t=SMSLiteLauncher&q=");
            } else {
                tempModel.setDataString("https://search.launcher.example/search?q=");
            }
            itemModelList.add(tempModel);
        }
        return itemModelList;
    }

    /**
     * Makes rows for the unlock choices: Swipe, PIN and Pattern get their icons and any other
     * entry gets none. Matching is exact and case-sensitive, so the array must use these
     * spellings.
     */
    public List<SettingsItemModel> getUnlockSelections(Context context) {
        List<SettingsItemModel> itemModelList = new ArrayList<>();
        String[] items = context.getResources().getStringArray(R.array.array_screen_unlocks);
        for (String item : items) {
            SettingsItemModel tempModel = new SettingsItemModel();
            tempModel.setText(item);
            if (item.equals("Swipe")) {
                tempModel.setDrawable(R.drawable.ic_lockscreen_swipe);
            } else if (item.equals("PIN")) {
                tempModel.setDrawable(R.drawable.ic_lockscreen_pin);
            } else if (item.equals("Pattern")) {
                tempModel.setDrawable(R.drawable.ic_lockscreen_pattern);
            }
            itemModelList.add(tempModel);
        }
        return itemModelList;
    }

    //endregion

    //region methods to get preference values

    public String getEnabledSearchEngine() {
        // Falls back to the default query prefix, which getSearchEngineSelectionModel labels with
        // its final fallback name.
        return sharedPreferences.getString("pref_search_engine", "https://search.launcher.example/search?q=");
    }

    /** The weather animation picked in the launcher animation settings, or null before any pick. */
    public String getWeatherAnimation() {
        return sharedPreferences.getString("pref_weather_animation", null);
    }

    public String getUnlockMechanism() {
        // Null until setLockScreenEnabled is called with a non-empty mechanism.
        return sharedPreferences.getString("pref_unlock_mechanism", null);
    }

    public boolean hasShownWalkthrough() {
        // False until setWalkThroughShown stores true; that setter writes synchronously.
        return sharedPreferences.getBoolean("pref_walkthrough_shown", false);
    }

    public boolean hasTrackedMakeDefaultTimeCap() {
        return sharedPreferences.getBoolean("pref_make_default_time_cap_tracked", false);
    }

    public boolean hasShownWalkthroughDefaultPrompt() {
        return sharedPreferences.getBoolean("pref_default_launcher_prompt_shown", false);
    }

    public boolean hasShownIapPrompt() {
        return sharedPreferences.getBoolean("pref_iap_sub_prompt_shown", false);
    }

    public boolean hasRightSwipePromptBeenShown() {
        return sharedPreferences.getBoolean("pref_right_swipe_shown", false);
    }

    //endregion

    public String getMessengerBuzzWordsTheme() {
        // Returns the literal N/A, not null, when no theme has been stored.
        return sharedPreferences.getString("mh_new_buzzwords_theme", "N/A");
    }

    public void setMessengerBuzzWordsTheme(String theme) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mh_new_buzzwords_theme", theme);
        editor.apply();
    }

    public void setMessengerGoogleCampaignFlag(boolean flag) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_google_campaign_flag", flag);
        editor.apply();
    }

    public boolean getMessengerGoogleCampaignFlag() {
        return sharedPreferences.getBoolean("pref_google_campaign_flag", false);
    }

    //region methods to check preference values
    public boolean getDefault() {
        // Backed by pref_is_default, which only setDefault writes. It is a different key from the
        // one that getStoredDefaultLauncherState reads.
        return sharedPreferences.getBoolean("pref_is_default", false);
    }

    public String getDefaultSource() {
        return sharedPreferences.getString("pref_default_source", "");
    }

    public boolean isLockscreenEnabled() {
        return sharedPreferences.getBoolean("pref_lockscreen", false);
    }

    public boolean isNewsContentEnabled() {
        // Defaults to true, so news counts as on for a fresh install. getNewsContentModel reads
        // this same key with the same default to choose its icon.
        return sharedPreferences.getBoolean("pref_news_service", true);
    }

    public void setRatingCompleted() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Can only set the flag to true; nothing in this class clears it.
        editor.putBoolean("emailRatingCompleted", true);
        editor.apply();
    }

    public void setDefaultPromptTestEnabled() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("def_prompt_test_enabled", true);
        editor.apply();
    }

    /**
     * The primitive read is autoboxed on return, so the Boolean is never null.
     */
    public Boolean isDefaultPromptTestEnabled() {
        return sharedPreferences.getBoolean("def_prompt_test_enabled", false);
    }

    public void setEmailDefaultWalkthroughCompleted() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("emailDefaultWalkthrough", true);
        editor.apply();
    }

    public boolean isEmailOverlayEnabled() {
        // Both overlay flags, this one and the quick shortcut flag, default to true when never
        // written.
        return sharedPreferences.getBoolean("pref_email_window_overlay", true);
    }

    public boolean isQuickShortcutOverlayEnabled() {
        return sharedPreferences.getBoolean("pref_quick_shortcut_window_overlay", true);
    }

    public boolean isIapPurchased() {
        // False until setIapIsPurchased stores true.
        return sharedPreferences.getBoolean("pref_enable_iap", false);
    }

    public boolean hasFinishedRewardedAd() {
        return sharedPreferences.getBoolean("pref_ad_rewarded_completed", false);
    }

    //endregion

    //region methods to set preference values

    public void setQuickShortcutWindowOverlay(boolean isEnabled) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_quick_shortcut_window_overlay", isEnabled);
        editor.apply();
    }

    public void setRatingPromptShown(boolean isEnabled) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_rating_prompt_shown", isEnabled);
        editor.apply();
    }

    public void setNewsContentEnabled(boolean isEnabled) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_news_service", isEnabled);
        editor.apply();
    }

    public void setRightSwipeShown(boolean isEnabled) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_right_swipe_shown", isEnabled);
        // Commit writes to disk before returning, so it blocks the calling thread until the file
        // is saved; apply would return at once.
        editor.commit();
    }

    public void setDefault(boolean isEnabled) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_is_default", isEnabled);
        editor.apply();
    }

    public void setDefaultSource(String source) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_default_source", source);
        editor.apply();
    }

    public void setWalkThroughShown(boolean isEnabled) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_walkthrough_shown", isEnabled);
        // Uses a synchronous commit for the same reason as setRightSwipeShown.
        editor.commit();
    }

    /**
     * Stores the enabled flag and, in the same edit, the unlock mechanism. A null or empty value
     * keeps the earlier mechanism. For example, setLockScreenEnabled(false, null) turns the flag
     * off while getUnlockMechanism still returns the last mechanism stored.
     */
    public void setLockScreenEnabled(boolean isEnabled, String value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_lockscreen", isEnabled);
        if (!TextUtils.isEmpty(value)) {
            editor.putString("pref_unlock_mechanism", value);
        }
        // A single apply for both keys, so readers of this instance never see this call's new flag
        // paired with an old mechanism.
        editor.apply();
    }

    public void setWeatherAnimation(String animation) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_weather_animation", animation);
        editor.apply();
    }

    public int getMakeDefaultSkipCountFlag() {
        // Zero until first set. The setter stores whatever count it is given, so counting up is
        // left to the caller.
        return sharedPreferences.getInt("pref_make_default_skip_count_flag", 0);
    }

    public void setMakeDefaultSkipCountFlag(int count) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pref_make_default_skip_count_flag", count);
        editor.apply();
    }

    /**
     * Stores the query prefix here, then copies the same value into the search PreferenceManager
     * so the two stores match. Only a value equal to one of the three known prefixes is later
     * labelled with its own engine name by getSearchEngineSelectionModel; any other value gets the
     * fallback label.
     */
    public void setEnabledSearchEngine(String engine) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_search_engine", engine);
        editor.apply();
        //Keep the search preferences in sync with the new default search engine
        PreferenceManager.getInstance(LauncherApp.application).setSearchEngine(engine);
    }

    /**
     * Takes a boxed Boolean, so a null argument throws when it is unboxed for putBoolean.
     */
    public void setTrackedMakeDefaultTimeCap(Boolean isEnabled) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_make_default_time_cap_tracked", isEnabled);
        editor.apply();
    }

    public void setIapIsPurchased(boolean isEnabled) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_enable_iap", isEnabled);
        editor.apply();
    }

    //endregion

    //region methods to get SettingsItemModel instances

    private SettingsItemModel getGdprModel(Context context, boolean revoking) {
        SettingsItemModel gdprItemModel = new SettingsItemModel();
        // Revoking shows the revoke text with a check icon tinted primary; otherwise the row shows
        // the grant text with a warning icon tinted yellowish.
        gdprItemModel.setText(context.getString(revoking ? R.string.settings_pref_gdpr_consent_revoke : R.string.settings_pref_gdpr_consent_grant));
        if (revoking) {
            gdprItemModel.setDrawable(R.drawable.ic_check);
            gdprItemModel.setDrawableTint(ContextCompat.getColor(context, R.color.primary));
        } else {
            gdprItemModel.setDrawable(R.drawable.ic_warning_white_24dp);
            gdprItemModel.setDrawableTint(ContextCompat.getColor(context, R.color.yellowish));
        }
        return gdprItemModel;
    }

    private SettingsItemModel getAnimationModel(Context context) {
        SettingsItemModel animationItemModel = new SettingsItemModel();
        // If the string lookup throws, a literal English label is used so that the row always has
        // text.
        try {
            animationItemModel.setText(context.getString(R.string.settings_launcher_animations));
        } catch (Exception e) {
            animationItemModel.setText("Launcher Animation");
        }
        animationItemModel.setDrawable(R.drawable.ic_settings_black);
        animationItemModel.setDrawableTint(ContextCompat.getColor(context, R.color.primary));
        return animationItemModel;
    }

    private SettingsItemModel getNewsContentModel(Context context) {
        SettingsItemModel newsContentModel = new SettingsItemModel();
        // Unlike the animation row, a failed lookup here only prints the stack trace and leaves
        // the row's text unset.
        try {
            newsContentModel.setText(context.getString(R.string.settings_pref_news));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reads the same key and default as isNewsContentEnabled, so a fresh install shows the on
        // icon. No tint is set on this row.
        boolean isEnabled = sharedPreferences.getBoolean("pref_news_service", true);
        if (isEnabled) {
            newsContentModel.setDrawable(R.drawable.ic_settings_newspaper_on);
        } else {
            newsContentModel.setDrawable(R.drawable.ic_settings_newspaper_off);
        }
        return newsContentModel;
    }

    private SettingsItemModel getSecuritySettingsModel(Context context) {
        SettingsItemModel lockScreenModel = new SettingsItemModel();
        // A literal label rather than a string resource, so it is the same in every locale.
        lockScreenModel.setText("Security Settings");
        lockScreenModel.setDrawable(R.drawable.ic_password_black);
        lockScreenModel.setDrawableTint(ContextCompat.getColor(context, R.color.primary));
        return lockScreenModel;
    }

    private SettingsItemModel getSportsFAQModel(Context context) {
        SettingsItemModel faqModel = new SettingsItemModel();
        // The sports row says FAQ and the finance row says FAQ & Uninstall; both use the
        // information icon tinted primary.
        faqModel.setText("FAQ");
        faqModel.setDrawable(R.drawable.ic_information);
        faqModel.setDrawableTint(ContextCompat.getColor(context, R.color.primary));
        return faqModel;
    }

    private SettingsItemModel getFinanceFAQModel(Context context) {
        SettingsItemModel faqModel = new SettingsItemModel();
        faqModel.setText("FAQ & Uninstall");
        faqModel.setDrawable(R.drawable.ic_information);
        faqModel.setDrawableTint(ContextCompat.getColor(context, R.color.primary));
        return faqModel;
    }

    private void init(Context context) {
        // Private mode limits the file to this app. Every accessor in the class goes through this
        // one handle.
        sharedPreferences = context.getSharedPreferences("com.myhomescreen.messenger.home.emoji.lite.prefs", Context.MODE_PRIVATE);
    }

    private SettingsItemModel getSearchEngineSelectionModel(Context context) {
        SettingsItemModel searchEngineModel = new SettingsItemModel();
        String dataString = getEnabledSearchEngine();
        // Maps the stored prefix back to a name by exact string match. Example: the stored Bing
        // prefix gives Bing. The default prefix, or any value not equal to the three known ones,
        // gives the literal Yahoo.
        String engineName = "https://www.google.com/search?client=SMSLiteLauncher&ie=UTF-8&oe=UTF-8&q=".equals(dataString) ? "Google" : "https://www.bing.com/search?q=".equals(dataString) ? "Bing" : "https://duckduckgo.com/?t=SMSLiteLauncher&q=".equals(dataString) ? "DuckDuckGo" : "Yahoo";

        // All four setters sit in one try. If the resource lookup throws, the row comes back with
        // no text, icon, tint or data string.
        try {
            searchEngineModel.setText(context.getResources().getString(R.string.settings_pref_search_engine) + ": " + engineName);
            searchEngineModel.setDrawable(R.drawable.ic_search_black);
            searchEngineModel.setDrawableTint(ContextCompat.getColor(context, R.color.primary));
            searchEngineModel.setDataString(dataString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchEngineModel;
    }

    //endregion


    public void setKeyboardServiceEnable(boolean enable) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("KEYBOARD_SERVICE_ENABLE", enable);
        editor.apply();
    }


    public boolean isKeyboardServiceEnabled() {
        // Defaults to true, so the service counts as enabled until false is stored.
        return sharedPreferences.getBoolean("KEYBOARD_SERVICE_ENABLE", true);
    }

    public void setFinishedRewardedAd(boolean isRewarded) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_ad_rewarded_completed", isRewarded);
        editor.apply();
    }

    public void setDefaultLauncherPromptShown(boolean isShown) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_default_launcher_prompt_shown", isShown);
        editor.apply();
    }

    public void setIapPromptShown(boolean isShown) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_iap_sub_prompt_shown", isShown);
        editor.apply();
    }

    public String getMessengerHotspotStyle() {
        return sharedPreferences.getString("pref_mh_hotspot_style", null);
    }

    public void setYahooAdClicks(int numberOfClicks) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pref_yahoo_ad_clicks", numberOfClicks);
        editor.apply();
    }

    public int getYahooAdClicks() {
        return sharedPreferences.getInt("pref_yahoo_ad_clicks", 0);
    }

    /**
     * Takes a boxed Long, so a null argument throws when it is unboxed for putLong.
     */
    public void setYahooAdDayPeriod(Long firstClickTime) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("pref_yahoo_first_click_date", firstClickTime);
        editor.apply();
    }

    public Long getYahooAdDayPeriod() {
        // With nothing stored, returns the current time, so the period starts at the moment of the
        // call. Each call made before a value is saved returns a new, later time.
        return sharedPreferences.getLong("pref_yahoo_first_click_date", (new Date()).getTime());
    }

    /**
     * Takes a boxed Boolean, so a null argument throws when it is unboxed.
     */
    public void setAdFree(Boolean isAdFree) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_ad_free", isAdFree);
        editor.apply();
    }

    public Boolean isAdFree() {
        return sharedPreferences.getBoolean("pref_ad_free", false);
    }

    public void setSmsThreadCountTracked(boolean tracked) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sms_thread_count_tracked", tracked);
        editor.apply();
    }

    public boolean isSmsThreadCountTracked() {
        return sharedPreferences.getBoolean("sms_thread_count_tracked", false);
    }

    public void setSmsSpamThreadCountTracked(boolean tracked) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sms_spam_thread_count_tracked", tracked);
        editor.apply();
    }

    public boolean isSmsSpamThreadCountTracked() {
        return sharedPreferences.getBoolean("sms_spam_thread_count_tracked", false);
    }

    public void setSmsPermGrantTracked(boolean tracked) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sms_perm_grant_tracked", tracked);
        editor.apply();
    }

    public boolean isSmsPermGrantTracked() {
        return sharedPreferences.getBoolean("sms_perm_grant_tracked", false);
    }

    /**
     * A null count throws when it is unboxed for putInt.
     */
    public void setSmsPromptCount(Integer count) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("sms_prompt_count", count);
        editor.apply();
    }

    public Integer getSmsPromptCount() {
        // Zero until a count is stored; the primitive result is autoboxed, so it is never null.
        return sharedPreferences.getInt("sms_prompt_count", 0);
    }

    public void setFirstInboxLoad(Boolean isFirst) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("first_inbox_load", isFirst);
        editor.apply();
    }

    public Boolean getFirstInboxLoad() {
        // Defaults to true, so the load counts as the first one until setFirstInboxLoad(false) is
        // stored.
        return sharedPreferences.getBoolean("first_inbox_load", true);
    }

    public void setNumberOfInboxRightSwipes(long count) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("sms_number_of_inbox_right_swipes", count);
        editor.apply();
    }

    public long getNumberOfInboxRightSwipes() {
        // Defaults to 1, not 0, when no count has been stored.
        return sharedPreferences.getLong("sms_number_of_inbox_right_swipes", 1);
    }

    public void setDayOneMessageSent(boolean isSent) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("day_one_mh_message_sent", isSent);
        editor.apply();
    }

    public boolean isDayOneMessageSent() {
        return sharedPreferences.getBoolean("day_one_mh_message_sent", false);
    }

    public void setMessengerContentShownOnce(boolean once) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("messenger_content_shown_once", once);
        editor.apply();
    }

    public boolean isMessengerContentShownOnce() {
        return sharedPreferences.getBoolean("messenger_content_shown_once", false);
    }

    public void setNotificationPanelViewShownOnce(boolean once) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("notification_panel_content_shown_once", once);
        editor.apply();
    }

    public boolean isNotificationPanelViewShownOnce() {
        return sharedPreferences.getBoolean("notification_panel_content_shown_once", false);
    }

    public void setChatThemeFlag(boolean flag) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("chat_theme_flag", flag);
        editor.apply();
    }

    public boolean getChatThemeFlag() {
        return sharedPreferences.getBoolean("chat_theme_flag", false);
    }

    public void setMessengerHomeInitFlag(boolean flag) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("messenger_home_init_flag", flag);
        editor.apply();
    }

    public boolean getMessengerHomeInitFlag() {
        return sharedPreferences.getBoolean("messenger_home_init_flag", false);
    }

    public void setMessengerInboxAdSource(String source) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("messenger_inbox_ad_source", source);
        editor.apply();
    }

    public String getMessengerInboxAdSource() {
        // Returns the literal yahoo when no source has been stored.
        return sharedPreferences.getString("messenger_inbox_ad_source", "yahoo");
    }

    public void setAppVersion(String version) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("current_stored_app_version", version);
        editor.apply();
    }

    public String getLastStoredAppVersion() {
        // Returns an empty string until setAppVersion has stored a version.
        return sharedPreferences.getString("current_stored_app_version", "");
    }

    public String getLastTrackedPanelIcon() {
        return sharedPreferences.getString("last_tracked_panel_icon_test", "");
    }

    public void setLastTrackedPanelIcon(String icon) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_tracked_panel_icon_test", icon);
        editor.apply();
    }

    public String getOtherLaunchersInstalledStoredData() {
        return sharedPreferences.getString("other_launchers_installed_stored_data", "");
    }

    public void setOtherLaunchersInstalledStoredData(String data) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("other_launchers_installed_stored_data", data);
        editor.apply();
    }

    public int getInboxAdMobInterstitialTest() {
        // Returns -1 until a value is stored. The native and walkthrough test getters below use
        // the same -1 default.
        return sharedPreferences.getInt("inbox_admob_interstitial_test", -1);
    }

    public void setInboxAdMobInterstitialTest(int value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("inbox_admob_interstitial_test", value);
        editor.apply();
    }

    public int getInboxAdMobNativeTest() {
        return sharedPreferences.getInt("mh_inbox_admob_native_test", -1);
    }

    public void setInboxAdMobNativeTest(int value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("mh_inbox_admob_native_test", value);
        editor.apply();
    }

    public boolean getStoredSmsPermissionState() {
        // False until set. This key is separate from every other permission or tracking flag in
        // the class.
        return sharedPreferences.getBoolean("stored_sms_permission_state", false);
    }

    public void setStoredSmsPermissionState(boolean granted) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("stored_sms_permission_state", granted);
        editor.apply();
    }

    public boolean getStoredDefaultLauncherState() {
        // False until set. This key is independent of pref_is_default, which getDefault reads.
        return sharedPreferences.getBoolean("stored_app_default_launcher_state", false);
    }

    public void setStoredDefaultLauncherState(boolean isDefault) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("stored_app_default_launcher_state", isDefault);
        editor.apply();
    }

    public String getAdmobSimCountryLocation() {
        // Returns the literal unknown when no country has been stored.
        return sharedPreferences.getString("admob_sim_country_location", "unknown");
    }

    public void setAdmobSimCountryLocation(String countryLocation) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("admob_sim_country_location", countryLocation);
        editor.apply();
    }

    public int getWalkthroughFullScreenAdTest() {
        return sharedPreferences.getInt("mh_walkthrough_full_screen_ad_test", -1);
    }

    public void setWalkthroughFullScreenAdTest(int value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("mh_walkthrough_full_screen_ad_test", value);
        editor.apply();
    }
}
