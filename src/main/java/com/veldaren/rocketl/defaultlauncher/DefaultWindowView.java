/*
 * View shown inside the default-steps window alert. It inflates float_default_window_view into
 * itself and measures at the full display width. The drag and dismiss callbacks from
 * WindowAlertService do nothing.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertService;

public class DefaultWindowView extends FrameLayout implements WindowAlertService.OnWindowAlertDragListener {

    public DefaultWindowView(@NonNull Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        // attachToRoot true makes the inflated content direct children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.float_default_window_view, this, true);
    }

    // width always fills the display
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // For example, a display 1080 pixels wide gives an EXACTLY 1080 width spec whatever the
        // parent offered, while the height spec passes through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(point.x, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    private WindowManager getWindowManager() {
        return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * Empty, so sticking to an edge has no effect on this view.
     */
    @Override
    public void onAlertSticked(WindowAlert alert, int stickyEdge) {
    }

    @Override
    public void onAlertDismissed(WindowAlert alert) {
    }
}
