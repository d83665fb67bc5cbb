package com.veldaren.rocketl;

import android.app.Application;
import android.content.Intent;

import com.myhomescreen.messenger.home.emoji.lite.BuildConfig;
import com.myhomescreen.messenger.home.emoji.lite.R;
import com.rm.coreconfig.Config;
import com.rm.coreconfig.Core;
import com.rm.tracking.EventTrackingListener;
import com.veldaren.rocketl.di.AppComponent;
import com.veldaren.rocketl.di.DaggerAppComponent;
import com.veldaren.rocketl.notifications.QuickSettingsNotificationService;
import com.veldaren.rocketl.util.Utils;

import java.util.Map;

public class LauncherApp extends Application {
    public static Application application;
    public static ServicesManager servicesManager;

    public Config config;
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        servicesManager = new ServicesManager(this);
        servicesManager.bindService(new Intent(this, QuickSettingsNotificationService.class), null, BIND_AUTO_CREATE);
        config = Core.Companion.getConfig(this, R.raw.core_config, BuildConfig.class, new EventTrackingListener() {
            @Override
            public void trackEvent(String eventName, Map<String, String> eventData) {
                Utils.trackEvent(eventName, null, eventData);
            }
        });
        appComponent = DaggerAppComponent.factory().create(this);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
}
