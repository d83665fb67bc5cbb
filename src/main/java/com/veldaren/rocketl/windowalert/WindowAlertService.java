package com.veldaren.rocketl.windowalert;

/** Overlay alert callbacks. */
public class WindowAlertService {
    public interface OnWindowAlertDragListener {
        void onAlertSticked(WindowAlert alert, int stickyEdge);

        void onAlertDismissed(WindowAlert alert);
    }
}
