/*
 * Sets up the process on start. It publishes itself and a ServicesManager through static fields,
 * binds the quick-settings service, and loads the launchable apps. It then reads the core config
 * with an event tracker, builds the dependency graph, and binds the default-launcher,
 * board-notification and MMS services. The static fields are set first, so later steps and classes
 * that read them, such as AppFilter, find them set.
 */
package com.veldaren.rocketl;

import android.app.Application;
import android.content.Intent;

import com.myhomescreen.messenger.home.emoji.lite.BuildConfig;
import com.myhomescreen.messenger.home.emoji.lite.R;
import com.rm.coreconfig.Config;
import com.rm.coreconfig.Core;
import com.rm.tracking.EventTrackingListener;
import com.veldaren.rocketl.customcontent.sms.MmsObserverService;
import com.veldaren.rocketl.customcontent.sms.boardnotification.BoardNotificationMLService;
import com.veldaren.rocketl.customcontent.sms.boardnotification.BoardNotificationService;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherService;
import com.veldaren.rocketl.di.AppComponent;
import com.veldaren.rocketl.di.DaggerAppComponent;
import com.veldaren.rocketl.notifications.QuickSettingsNotificationService;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.Utils;

import java.util.List;
import java.util.Map;

public class LauncherApp extends Application {
    public static Application application;
    public static ServicesManager servicesManager;
    /** The device's advertising id once known; null until then. */
    public static String googleAdvertisingId;

    public Config config;
    private AppComponent appComponent;
    public List<AppInfo> appInfoList;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        servicesManager = new ServicesManager(this);
        servicesManager.bindService(new Intent(this, QuickSettingsNotificationService.class), null, BIND_AUTO_CREATE);
        // The app list is built once here, synchronously, during startup.
        appInfoList = AppInfo.loadAll(this);
        // The core config comes from the raw core_config resource and the app's BuildConfig; each
        // event it reports goes to Utils.trackEvent with a null second argument.
        config = Core.Companion.getConfig(this, R.raw.core_config, BuildConfig.class, new EventTrackingListener() {
            @Override
            public void trackEvent(String eventName, Map<String, String> eventData) {
                Utils.trackEvent(eventName, null, eventData);
            }
        });
        appComponent = DaggerAppComponent.factory().create(this);
        servicesManager.bindService(new Intent(this, DefaultLauncherService.class), null, BIND_AUTO_CREATE);
        // Only one of the two board-notification services is bound, chosen by whether this build
        // is the Messenger Lite launcher.
        servicesManager.bindService(new Intent(this, LauncherUtils.isMessengerLiteLauncher()
                ? BoardNotificationMLService.class : BoardNotificationService.class), null, BIND_AUTO_CREATE);
        servicesManager.bindService(new Intent(this, MmsObserverService.class), null, BIND_AUTO_CREATE);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
}
