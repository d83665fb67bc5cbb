package com.veldaren.rocketl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/** A launcher icon: its label under its drawable; its ItemInfo tag holds the badge count it shows. */
public class BubbleTextView extends TextView {
    private CharSequence label;

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = getText();
    }

    /** Shows the tag's badge count after the label. */
    public void updateBadgeCount() {
        int count = getTag() instanceof ItemInfo ? ((ItemInfo) getTag()).badgeCount : 0;
        setText(count > 0 ? label + " (" + count + ")" : label);
    }

    public void resetBadgeCount() {
        if (getTag() instanceof ItemInfo) ((ItemInfo) getTag()).badgeCount = 0;
        setText(label);
    }

    /** Puts the drawable above the label, or beside it when not on top. */
    public void applyCompoundDrawables(boolean top, @DrawableRes int drawable) {
        if (top) setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
        else setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }
}
