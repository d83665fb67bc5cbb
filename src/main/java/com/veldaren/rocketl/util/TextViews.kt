package com.veldaren.rocketl.util

import android.util.TypedValue
import android.widget.TextView

/** Sets the text size in dp, not scaled by the user's font size. */
fun TextView.setTextSizeInDp(size: Float) = setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
