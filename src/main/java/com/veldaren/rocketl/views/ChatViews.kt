/*
 * Two drawing helpers for chat lists. One image view clips what it draws to a rounded rectangle.
 * One linear layout manager logs an IndexOutOfBoundsException thrown during layout instead of
 * letting it crash the app.
 */
package com.veldaren.rocketl.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** An image with rounded corners. */
class RoundCornersImageView(context: Context) : AppCompatImageView(context) {
    /**
     * Reused on every draw and reset before it is rebuilt, so no Path is allocated per frame.
     */
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        // 12 dp in pixels; at density 3 the radius is 36 px.
        val radius = 12 * resources.displayMetrics.density
        path.reset()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
        // The clip is set before super.onDraw, so only the image is rounded; the view background
        // is drawn before onDraw and stays square.
        canvas.clipPath(path)
        super.onDraw(canvas)
    }
}

/** A list layout that survives the adapter changing while it lays out. */
class WrapContentLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            // The exception is logged with Timber and not rethrown, so this layout pass ends early
            // instead of crashing.
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            timber.log.Timber.e(e)
        }
    }
}
