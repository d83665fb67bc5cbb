/*
 * Converts dp to whole pixels at the display's density: 48 dp at density 1.5 gives 72.
 */
package com.veldaren.rocketl;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/** Launcher measures. */
public final class Utilities {
    private Utilities() {
    }

    public static int pxFromDp(float size, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics));
    }
}
