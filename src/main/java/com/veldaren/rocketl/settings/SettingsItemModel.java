/*
 * A mutable holder that callers fill through setters; nothing here checks or defaults the values.
 */
package com.veldaren.rocketl.settings;

/** One settings row: its label, the value it stands for, its icon and the icon's tint. */
public class SettingsItemModel {
    private String text;
    private String dataString;
    /**
     * A drawable resource id; stays 0 until set.
     */
    private int drawable;
    /**
     * Boxed so that null can mean no tint was set; the setter takes a plain int, so a tint once
     * set is never null again.
     */
    private Integer drawableTint;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public Integer getDrawableTint() {
        return drawableTint;
    }

    public void setDrawableTint(int drawableTint) {
        this.drawableTint = drawableTint;
    }
}
