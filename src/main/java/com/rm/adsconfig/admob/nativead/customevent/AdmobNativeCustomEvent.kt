package com.rm.adsconfig.admob.nativead.customevent

/** The custom-event class name that AdMob mediation reports for the app's own native ads. */
class AdmobNativeCustomEvent
