/*
 * Holds the settings of one overlay alert. The nested Builder creates the instance in its
 * constructor, each setter writes one field on it and returns the Builder for chaining, and
 * build() hands back that same object. WindowAlertService.show reads context, view, x, y and
 * duration, and WindowAlertManager keys the alert by id.
 */
package com.veldaren.rocketl.windowalert;

import android.content.Context;
import android.view.View;

/** An overlay alert: a view shown over other apps for a while. */
public class WindowAlert {
    public final Context context;
    public final String id;
    public boolean dismissable;
    public boolean draggable;
    public boolean optional;
    /**
     * Milliseconds until WindowAlertService removes the alert; zero or less schedules no removal.
     */
    public int duration;
    public int x;
    public int y;
    public View view;

    private WindowAlert(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    public static class Builder {
        private final WindowAlert alert;

        public Builder(Context context, String id) {
            alert = new WindowAlert(context, id);
        }

        public Builder setDismissable(boolean dismissable) {
            alert.dismissable = dismissable;
            return this;
        }

        public Builder setDraggable(boolean draggable) {
            alert.draggable = draggable;
            return this;
        }

        public Builder setOptional(boolean optional) {
            alert.optional = optional;
            return this;
        }

        public Builder setDuration(int duration) {
            alert.duration = duration;
            return this;
        }

        public Builder setPosition(int x, int y) {
            alert.x = x;
            alert.y = y;
            return this;
        }

        public Builder setView(View view) {
            alert.view = view;
            return this;
        }

        /**
         * Returns the one instance every time, so setters called after build() change the alert
         * already returned.
         */
        public WindowAlert build() {
            return alert;
        }
    }
}
