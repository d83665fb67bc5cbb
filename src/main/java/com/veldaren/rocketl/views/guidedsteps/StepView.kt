/*
 * Draws one circle per step name, centred in equal slots across the view's width. Circles up to
 * and including the current step are filled, and so are all of them once done is set; the rest are
 * outlined. Each setter stores its state and calls invalidate, so onDraw repaints with the new
 * values.
 */
package com.veldaren.rocketl.views.guidedsteps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A row of step dots: the steps up to the current one are filled, the rest hollow. */
class StepView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var steps: List<String> = emptyList()
    private var current = 0
    private var done = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = 3f }

    val stepCount: Int
        get() = steps.size

    fun setSteps(steps: List<String>) {
        this.steps = steps
        // A new list of steps starts again at the first step.
        current = 0
        invalidate()
    }

    fun go(step: Int, animate: Boolean) {
        // A step outside the list's indices leaves current unchanged, though the view still
        // redraws.
        if (step in steps.indices) current = step
        invalidate()
    }

    fun done(done: Boolean) {
        this.done = done
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (steps.isEmpty()) return
        val slot = width / steps.size.toFloat()
        // A quarter of a slot or half the height, whichever is smaller, minus 2 px. With width
        // 400, 4 steps and height 40: slot 100, radius min(20, 25) - 2 = 18.
        val radius = minOf(height / 2f, slot / 4) - 2
        for (i in steps.indices) {
            paint.style = if (done || i <= current) Paint.Style.FILL else Paint.Style.STROKE
            // Circle i sits in the middle of its slot; with slot 100 the centres are at 50, 150,
            // 250 and 350.
            canvas.drawCircle(slot * (i + 0.5f), height / 2f, radius, paint)
        }
    }
}
