/*
 * Builds one entry for each activity that answers the launcher's MAIN intent. Each entry holds the
 * label, the component, an intent that starts that activity in a new task, and its icon drawn to a
 * bitmap. The sponsored and iconUrl fields are left unset here.
 */
package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableKt;

import com.veldaren.rocketl.localsearch.base.SearchFeedItem;

import java.util.ArrayList;
import java.util.List;

/** An app the launcher shows: its label and its launch activity. */
public class AppInfo implements SearchFeedItem {
    public CharSequence title;
    public ComponentName componentName;
    public boolean sponsored;
    public String iconUrl;
    public Bitmap iconBitmap;
    public Intent intent;

    public AppInfo(CharSequence title, ComponentName componentName) {
        this.title = title;
        this.componentName = componentName;
    }

    /** The launchable apps installed. */
    public static List<AppInfo> loadAll(Context context) {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        // Each launcher activity gives its own entry, so an app with two launcher activities
        // appears twice, and a device with none gives an empty list.
        for (ResolveInfo info : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            AppInfo app = new AppInfo(info.loadLabel(pm),
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
            // activity.
            app.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(app.componentName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Drawable icon = info.loadIcon(pm);
            // Each icon is drawn to a bitmap once, at load, at the drawable's own intrinsic size.
            app.iconBitmap = DrawableKt.toBitmap(icon, icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), null);
            apps.add(app);
        }
        return apps;
    }
}
