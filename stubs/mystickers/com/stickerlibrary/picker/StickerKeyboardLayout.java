// Stand-in for the sticker library's keyboard: a panel that hands a picked sticker to its listener; it lists no stickers of its own.
package mystickers.com.stickerlibrary.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import mystickers.com.stickerlibrary.model.Sticker;

public class StickerKeyboardLayout extends FrameLayout {
    private OnStickerSelectedListener listener;

    public StickerKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStickerSelectedListener(OnStickerSelectedListener listener) {
        this.listener = listener;
    }

    /** Picks a sticker, as a tap on it does. */
    public void select(Sticker sticker) {
        if (listener != null) listener.onStickerSelected(sticker);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
