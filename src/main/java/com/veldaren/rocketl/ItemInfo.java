package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Intent;

/** What a launcher icon opens, and the unread count its badge shows. */
public class ItemInfo {
    public Intent intent;
    public int badgeCount;

    public ItemInfo(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public ComponentName getTargetComponent() {
        return intent != null ? intent.getComponent() : null;
    }
}
