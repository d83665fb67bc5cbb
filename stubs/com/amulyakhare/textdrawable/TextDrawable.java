// Stand-in for the TextDrawable library: a round or square tile of one colour with a letter on it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
    private final String text;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean round;

    private TextDrawable(String text, int color, boolean round, int textColor) {
        this.text = text;
        this.round = round;
        fill.setColor(color);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (round) canvas.drawOval(b.left, b.top, b.right, b.bottom, fill);
        else canvas.drawRect(b, fill);
        textPaint.setTextSize(b.height() / 2f);
        canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override public void setAlpha(int alpha) { fill.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { fill.setColorFilter(cf); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 96; }
    @Override public int getIntrinsicHeight() { return 96; }

    public interface IBuilder {
        TextDrawable build(String text, int color);
    }

    public interface IConfigBuilder {
        IConfigBuilder withBorder(int thickness);
        IConfigBuilder textColor(int color);
        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();
        IBuilder round();
        IBuilder rect();
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder, IBuilder {
        private boolean round;
        private int textColor = Color.WHITE;

        public IConfigBuilder beginConfig() { return this; }
        public IConfigBuilder withBorder(int thickness) { return this; }
        public IConfigBuilder textColor(int color) { textColor = color; return this; }
        public IShapeBuilder endConfig() { return this; }
        public IBuilder round() { round = true; return this; }
        public IBuilder rect() { round = false; return this; }
        public TextDrawable build(String text, int color) { return new TextDrawable(text, color, round, textColor); }
    }
}
