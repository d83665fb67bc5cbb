package com.veldaren.rocketl.di;

import android.app.Application;

import com.veldaren.rocketl.eventracking.LauncherTracker;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

/** App-wide objects; LauncherApp builds it at start, other components depend on it. */
@Singleton
@Component
public interface AppComponent {
    LauncherTracker getLauncherTracker();

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance Application application);
    }
}
