/*
 * Shows a floating column of app names in its own window through the WindowManager; tapping a name
 * starts that app's main activity. The companion keeps at most one overlay. showOverlay removes
 * the current one, then adds a new view built on the application context. removeOverlay takes it
 * off the window and clears the reference.
 */
package com.veldaren.rocketl.views

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.veldaren.rocketl.AppInfo

/** A column of app shortcuts over other apps at the right edge; a tap opens the app. */
class QuickShortcutOverlayView(context: Context, apps: List<AppInfo>) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        // toInt keeps the ARGB bit pattern of the Long literal as a colour int.
        setBackgroundColor(0xEE263238.toInt())
        apps.forEach { app ->
            addView(TextView(context).apply {
                text = app.title
                setTextColor(0xFFFFFFFF.toInt())
                // Padding values are raw pixels, not dp.
                setPadding(24, 16, 24, 16)
                setOnClickListener {
                    // NEW_TASK is needed because the view's context is the application context,
                    // not an activity.
                    context.startActivity(Intent.makeMainActivity(app.componentName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            })
        }
    }

    companion object {
        /**
         * The view currently added to the window manager, kept so the next show or remove can take
         * it down.
         */
        private var overlay: QuickShortcutOverlayView? = null

        fun showOverlay(context: Context, apps: List<AppInfo>) {
            removeOverlay()
            val app = context.applicationContext
            // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26; older versions fall
            // back to TYPE_PHONE.
            val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            // FLAG_NOT_FOCUSABLE sends key input to the window underneath, while the rows can
            // still be tapped.
            val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
            params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            overlay = QuickShortcutOverlayView(app, apps).also {
                (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(it, params)
            }
        }

        fun removeOverlay() {
            // Takes the window manager from the view's own context, the one it was added with.
            overlay?.let { (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
            overlay = null
        }
    }
}
