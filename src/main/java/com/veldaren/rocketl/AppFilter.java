package com.veldaren.rocketl;

import android.content.ComponentName;

/** Which apps the launcher lists: all but the launcher itself. */
public class AppFilter {
    public boolean shouldShowApp(ComponentName componentName) {
        return !LauncherApp.application.getPackageName().equals(componentName.getPackageName());
    }
}
