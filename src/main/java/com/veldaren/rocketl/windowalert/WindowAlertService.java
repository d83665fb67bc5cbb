/*
 * Puts an alert's view in a window of its own over other apps and, for a positive duration, posts
 * a removal on the main looper, whatever thread called show. dismiss takes the view out if it is
 * still attached, drops the alert from WindowAlertManager and notifies the view when it implements
 * OnWindowAlertDragListener.
 */
package com.veldaren.rocketl.windowalert;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

/** Shows an alert's view in a window over other apps and takes it away when its duration ends. */
public class WindowAlertService {
    public interface OnWindowAlertDragListener {
        void onAlertSticked(WindowAlert alert, int stickyEdge);

        void onAlertDismissed(WindowAlert alert);
    }

    static void show(WindowAlert alert) {
        // TYPE_APPLICATION_OVERLAY is required from Android O on and TYPE_PHONE before it; the
        // flags keep the window from taking focus or touches, so input passes to whatever lies
        // beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = alert.x;
        params.y = alert.y;
        windowManager(alert).addView(alert.view, params);
        if (alert.duration > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(alert), alert.duration);
        }
    }

    private static void dismiss(WindowAlert alert) {
        // WindowManager.removeView throws for a view that is not attached, so a view already gone
        // is only unregistered.
        if (alert.view.isAttachedToWindow()) {
            windowManager(alert).removeView(alert.view);
        }
        WindowAlertManager.getInstance().removeAlert(alert.id);
        if (alert.view instanceof OnWindowAlertDragListener) {
            ((OnWindowAlertDragListener) alert.view).onAlertDismissed(alert);
        }
    }

    private static WindowManager windowManager(WindowAlert alert) {
        return (WindowManager) alert.context.getSystemService(Context.WINDOW_SERVICE);
    }
}
