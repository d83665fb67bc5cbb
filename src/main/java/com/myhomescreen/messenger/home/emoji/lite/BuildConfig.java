package com.myhomescreen.messenger.home.emoji.lite;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.myhomescreen.messenger.home.emoji.lite";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
