// Stand-in for Google Mobile Ads mediation (not served): the request AdMob hands a custom event.
package com.google.android.gms.ads.mediation

interface MediationAdRequest
