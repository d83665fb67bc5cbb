/*
 * Static helpers that check whether this app is the device's home screen, send the user to pick a
 * home app, and record the conversion once it happens. Detection resolves the HOME intent through
 * PackageManager and compares the package found. Prompting either opens the system Home settings
 * screen or launches the HOME intent while FakeLauncherActivity is briefly enabled, and then may
 * show a guidance toast chosen by flavor and experiment. State lives in default SharedPreferences
 * under "default_launcher" and "default_conversion_tracked", plus the default flag and source kept
 * by SettingsItemPresenter.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.appsflyer.AppsFlyerLib;
import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.FakeLauncherActivity;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

import java.util.Random;

import timber.log.Timber;

public class DefaultLauncher {
    /**
     * Always true, so every guarded Timber.d call runs.
     */
    private static final Boolean DEBUG = true;

    /**
     * Returns true only when the app is not the default and the activity was started with the
     * set-default action. A null intent or action yields false.
     */
    public static boolean showSystemDefaultDialog(Activity activity) {
        if (!isDefaultLauncher(activity.getApplication())) {
            Intent intent = activity.getIntent();
            String action = intent != null ? intent.getAction() : null;
            if ("action_set_default_launcher".equals(action)) {
                if (!LauncherUtils.isAccessLauncher()) {
                    Utils.trackEvent("set_default_notification_clicked");
                    if (LauncherUtils.isCouponLauncher()) {
                        DefaultLauncher.openDefault(activity, true, "notification");
                    } else {
                        makePrefered(activity, "notification");
                    }
                }
                // Returns true even when the access flavor skips the prompt, so callers learn only
                // that the action was seen.
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless the app is currently the default.
     */
    public static void trackDefaultConversions(MainLauncher mainLauncher) {
        if (DefaultLauncher.isDefaultLauncher(mainLauncher.getApplication())) {
            // The coupon flavor keys on the presenter's default flag and then sets it true, so a
            // later call skips the event. That event carries the source recorded by openDefault or
            // makePrefered.
            if (LauncherUtils.isCouponLauncher()) {
                SettingsItemPresenter settingsItemPresenter = SettingsItemPresenter.getInstance(mainLauncher.getApplicationContext());
                if (!settingsItemPresenter.getDefault()) {
                    DefaultLauncher.setDefault(mainLauncher.getApplication(), true);
                    Utils.trackEvent("app_set_default", settingsItemPresenter.getDefaultSource());
                    DefaultLauncher.trackWithFramework(mainLauncher);
                }
            } else {
                // The other flavors key on "default_conversion_tracked", which trackWithFramework
                // sets at its end.
                if (!DefaultLauncher.conversionTracked(mainLauncher.getApplicationContext())) {
                    LauncherUtils.isEmailLauncher();
                    DefaultLauncher.trackWithFramework(mainLauncher);
                    if (LauncherUtils.isMessengerLauncher()) {
                        NotificationManagerCompat.from(mainLauncher)
                                .cancel(223);
                    }
                }
            }
            // This user property is set on every call made while the app is default, not only on
            // the first conversion.
            mainLauncher.mFirebaseAnalytics.setUserProperty("default_launcher", String.valueOf(true));
        }
    }

    /**
     * Sends the same conversion event to Firebase, appEventsLogger and AppsFlyer. The flag is
     * marked last, so if a logger throws, the flag is not set and a later call tries again.
     */
    private static void trackWithFramework(MainLauncher mainLauncher) {
        mainLauncher.mFirebaseAnalytics.logEvent("launcher_set_default", new Bundle());
        mainLauncher.appEventsLogger.logEvent("launcher_set_default");
        if (LauncherUtils.isMessengerLauncher()) {
            Bundle facebookParams = new Bundle();
            facebookParams.putString("fb_description", "launcher_set_default");
            mainLauncher.appEventsLogger.logEvent("fb_mobile_achievement_unlocked", facebookParams);
        }
        AppsFlyerLib.getInstance().logEvent(mainLauncher.getApplicationContext(), "launcher_set_default", null);
        DefaultLauncher.setConversionTracked(mainLauncher.getApplicationContext());
    }

    public static void setDefault(Application application, boolean isDefault) {
        SettingsItemPresenter.getInstance(application).setDefault(isDefault);
    }

    /**
     * Compares the resolved package to the hard-coded package name exactly. A null result or any
     * exception gives false.
     */
    public static boolean isDefaultLauncher(Application application) {
        try {
            ResolveInfo res = getDefaultResolveInfo(application);
            if (res != null) {
                String currentHomePackage = res.activityInfo.packageName;
                if (DEBUG)
                    Timber.d("Default is package: %s", currentHomePackage);
                return "com.myhomescreen.messenger.home.emoji.lite".equals(currentHomePackage);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Returns null when nothing resolves or when resolving throws.
     */
    public static String getDefaultLauncherPackageName(Application application) {
        try {
            ResolveInfo res = getDefaultResolveInfo(application);
            if (res != null) {
                return res.activityInfo.packageName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares the live state with the value last stored by setCurrentDefault. For example, stored
     * false while the app is now default gives true, and it stays true until setCurrentDefault
     * stores the new value.
     */
    public static boolean hasDefaultChanged(Application application) {
        boolean isDefaultLauncher = isDefaultLauncher(application);
        boolean currentDefault = getCurrentDefault(application);
        return currentDefault != isDefaultLauncher;
    }

    public static ResolveInfo getDefaultResolveInfo(Application application)
            throws RuntimeException {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT. The
        // result is the home activity the system would launch.
        return application.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static void makePrefered(Activity activity, String siteName) {
        try {
            String deviceModel = Build.MODEL;
            Timber.i("Build.MODEL: " + deviceModel);
            SettingsItemPresenter settings = SettingsItemPresenter.getInstance(activity);
            // The prompt-test path is turned off for the listed model string on API 28, so that
            // device always takes the chooser path.
            boolean isDefaultPromptTestEnabled = settings.isDefaultPromptTestEnabled() && !(deviceModel.contains("LM-Q720") && Build.VERSION.SDK_INT == 28);
            if (isDefaultPromptTestEnabled) {
                Utils.trackEvent("full_screen_def_prompt_shown");
                SettingsItemPresenter.getInstance(activity).setDefaultSource(siteName);

                // Only these sources open the Home settings screen. For any other source the event
                // and source are recorded but nothing is launched.
                if (siteName.equals("DefaultEmoji")
                        || siteName.equals("notification")
                        || siteName.equals("appDrawerDefault")
                        || siteName.equals("inAppMainLauncherOnResume")
                        || siteName.equals("walkthrough_default_prompt_1st")
                        || siteName.equals("walkthrough_default_prompt_2nd")) {

                    Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                    activity.startActivity(intent);
                }
            } else {
                Utils.trackEvent("old_def_prompt_shown");
                // Fires a HOME intent while the fake component is enabled, then marks the prompt
                // as shown.
                DefaultLauncher.clearDefaultsForNewAppChooser(activity);
                settings.setDefaultLauncherPromptShown(true);

                ResolveInfo info = getDefaultResolveInfo(activity.getApplication());

                // When a default already resolves, the prompt goes through setDefLauncher, which
                // enables the fake component around openDefault. Otherwise openDefault runs
                // directly.
                if (info != null) {
                    DefaultLauncher.showClearDefaultsDialog(activity, siteName);
                } else {
                    DefaultLauncher.openDefault(activity, true, siteName);
                }
            }
        } catch (Exception e) {
            // Any exception is swallowed here, so callers get no signal that the prompt failed.
            e.printStackTrace();
        }
    }

    /**
     * Enables FakeLauncherActivity, launches the HOME intent, and then returns the component to
     * its manifest state (COMPONENT_ENABLED_STATE_DEFAULT).
     */
    public static void clearDefaultsForNewAppChooser(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, FakeLauncherActivity.class);

        // DONT_KILL_APP keeps this process alive while its component state changes.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    public static void setCurrentDefault(Context context, boolean isDefaultLauncher) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("default_launcher", isDefaultLauncher).apply();
    }

    public static boolean getCurrentDefault(Context context){
        // Reads false when nothing has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("default_launcher", false);
    }

    private static void showClearDefaultsDialog(final Activity activity, String siteName) {
        setDefLauncher(activity, siteName);
    }

    /**
     * Does the same enable, launch and restore sequence as clearDefaultsForNewAppChooser, but with
     * openDefault as the launch step.
     */
    private static void setDefLauncher(Activity activity, String siteName) {
        if (DEBUG) Timber.d("setDefLauncher");
        PackageManager pm = activity.getPackageManager();
        ComponentName cn = new ComponentName(activity, FakeLauncherActivity.class);

        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        openDefault(activity, true, siteName);

        // Unlike clearDefaultsForNewAppChooser, this leaves the fake component explicitly DISABLED
        // rather than in its manifest state.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void openDefault(Activity activity, boolean bringHome, String siteName) {
        // Stores the source first, so trackDefaultConversions can report it once the app becomes
        // default.
        SettingsItemPresenter.getInstance(activity).setDefaultSource(siteName);

        if (bringHome) {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }

        // getting treatment for Default Overlay Toast experiment
        if (LauncherUtils.isMessengerLauncher()) {
            String treatment = LauncherAppState.getInstance().getExperimentManager().showDefaultOverlay();
            // Any treatment other than a, b or c shows nothing and logs nothing.
            switch (treatment) {
                case "a":
                    Utils.trackEvent("show_default_overlay_a");
                    showDefaultOverlayToast(R.layout.activity_default_launcher_guideline_white, activity);
                    break;
                case "b":
                    Utils.trackEvent("show_default_overlay_b");
                    showDefaultOverlayToast(R.layout.activity_default_launcher_guideline_blue, activity);
                    break;
                // case "c" shows no toast
                case "c":
                    Utils.trackEvent("disable_default_guidance");
                    break;
            }
        } else {
            if (LauncherUtils.isEmailLauncher()) {
                if (LauncherAppState.getInstance().getExperimentManager().showFunctionDefaultOverlay()) {
                    // The email flavor skips the overlay for walkthrough sources, which match by
                    // prefix, for example "walkthrough_default_prompt_2nd".
                    if (!siteName.startsWith("walkthrough_default_prompt")) {
                        Utils.trackEvent("show_default_overlay_a");
                        showDefaultOverlayToast(R.layout.activity_default_launcher_guideline_white, activity);
                    }
                }
            } else {
                Utils.trackEvent("show_default_overlay_a");
                showDefaultOverlayToast(R.layout.activity_default_launcher_guideline_white, activity);
            }
        }
    }

    private static void showDefaultOverlayToast(int layout, Activity context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        try {
            View layoutView = inflater.inflate(layout, null);
            // These match Toast.LENGTH_LONG (1) and Toast.LENGTH_SHORT (0), so toastTime is passed
            // straight to makeText.
            final int TOAST_LONG_TIME = 1;
            final int TOAST_SHORT_TIME = 0;
            final String DEF_OVERLAY_DISPLAY_LENGTH = "mh_default_overlay_display_length";
            int toastTime = TOAST_LONG_TIME;
            SettingsItemPresenter settingsItemPresenter = SettingsItemPresenter.getInstance(context);
            // For the messenger flavor with the prompt test off, the first call picks short or
            // long at random, half and half, and saves the choice. Later calls reuse the saved
            // value and log the matching event. Every other case keeps the long duration.
            if (LauncherUtils.isMessengerLauncher() && !settingsItemPresenter.isDefaultPromptTestEnabled()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
                if (preferences.contains(DEF_OVERLAY_DISPLAY_LENGTH)) {
                    toastTime = preferences.getInt(DEF_OVERLAY_DISPLAY_LENGTH, TOAST_LONG_TIME);
                    if (toastTime == TOAST_LONG_TIME) {
                        Utils.trackEvent("mh_def_overlay_long_time");
                    } else {
                        Utils.trackEvent("mh_def_overlay_short_time");
                    }
                } else {
                    if (new Random().nextInt(2) == 0) {
                        toastTime = TOAST_SHORT_TIME;
                        Utils.trackEvent("mh_def_overlay_short_time");
                    } else {
                        toastTime = TOAST_LONG_TIME;
                        Utils.trackEvent("mh_def_overlay_long_time");
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(DEF_OVERLAY_DISPLAY_LENGTH, toastTime);
                    editor.apply();
                }
            }

            // showing toast to make your app default for messenger default prompt.
            if (LauncherUtils.isMessengerLauncher() && settingsItemPresenter.isDefaultPromptTestEnabled()) {
                String toastText = "Make " + context.getString(mystickers.com.stickerlibrary.R.string.app_name) + " your default launcher!";
                Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
            } else {
                // The toast text is empty because the inflated layout replaces the toast's view.
                Toast toast = Toast.makeText(context, "", toastTime);
                toast.setView(layoutView);
                toast.show();
            }
        } catch (Exception e) {
            // Inflation or toast errors are swallowed, so no overlay appears and nothing is
            // reported.
            e.printStackTrace();
        }
    }

    public static boolean conversionTracked(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until setConversionTracked has run.
        return sharedPrefs.getBoolean("default_conversion_tracked", false);
    }

    public static void setConversionTracked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("default_conversion_tracked", true).apply();
    }

    /**
     * Shows an overlay window with the default launcher steps.
     */
    public static void showDefaultSteps(Context context) {
        WindowAlertManager manager = WindowAlertManager.getInstance();
        // The work runs in onReady, and an alert is added only if none exists under the
        // "default_window_view_overlay" key, so repeated calls do not stack overlays.
        manager.beginTransaction(new WindowAlertManager.WindowAlertTransaction() {

            @Override
            public void onReady() {
                if (manager.getAlert("default_window_view_overlay") == null) {
                    WindowAlert.Builder builder = new WindowAlert.Builder(context,
                            "default_window_view_overlay");
                    builder.setDismissable(true);
                    builder.setDraggable(true);
                    builder.setOptional(false);
                    // These later calls override the true values set above, so the alert ends up
                    // neither dismissable nor draggable.
                    builder.setDismissable(false);
                    builder.setDraggable(false);
                    // 5000 milliseconds for the alerts to dismiss
                    builder.setDuration(5000);
                    builder.setPosition(0, 0);
                    builder.setView(new DefaultWindowView(context));
                    WindowAlert simpleAlert = builder.build();
                    manager.addAlert(simpleAlert);
                }
            }

            // Errors from the transaction are ignored, so no steps window appears and the caller
            // is not told.
            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Prefix match, so "com.veldaren.x" is accepted. A null name returns false.
     */
    public static boolean isAcceptedDefaultLauncher(String packageName) {
        // Prefixes without a trailing dot also match longer names; for example
        // "com.applock.launcherx" passes the "com.applock.launcher" check.
        if (packageName != null && (packageName.startsWith("com.myhomescreen.") ||
                packageName.startsWith("mobi.deallauncher.") ||
                packageName.startsWith("com.veldaren.") ||
                packageName.startsWith("com.applock.launcher") ||
                packageName.startsWith("com.mobi.sportshub") ||
                packageName.startsWith("finance.trading.cryptocurrency.stocks.forex")
        )) {
            return true;
        }
        return false;
    }
}
