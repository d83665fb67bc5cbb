// Stand-in for CircularImageView's AvatarImageView: a round image that shows a letter until an image is set.
package com.github.abdularis.civ;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

public class AvatarImageView extends AppCompatImageView {
    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        Drawable tile = TextDrawable.builder().round().build(text, ColorGenerator.MATERIAL.getColor(text));
        setImageDrawable(tile);
    }
}
