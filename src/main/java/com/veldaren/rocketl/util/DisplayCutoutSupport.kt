package com.veldaren.rocketl.util

import android.os.Build
import android.view.View

/** Keeps content out of a display cutout (notch). */
object DisplayCutoutSupport {
    /** Sizes [letterbox] to the cutout at the top of [root]'s window. */
    @JvmStatic
    fun notchSupport(root: View, letterbox: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        root.setOnApplyWindowInsetsListener { v, insets ->
            letterbox.layoutParams = letterbox.layoutParams.apply { height = insets.displayCutout?.safeInsetTop ?: 0 }
            v.onApplyWindowInsets(insets)
        }
    }
}
