/*
 * Smooth scrolls to a position use a LinearSmoothScroller that spends 100 ms per inch of travel,
 * so animated jumps take longer; plain layout and scrolling are unchanged.
 */
package com.veldaren.rocketl.views

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/** A vertical list whose smooth scrolls run slower than the default. */
class SlowerRecyclerLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // Milliseconds per pixel. At 480 dpi each pixel takes 100 / 480 ≈ 0.21 ms, which is
            // 100 ms per inch at any density.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = 100f / displayMetrics.densityDpi
        }
        // Only the target index is set; the scroller finds and aligns the target view on its own.
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}
