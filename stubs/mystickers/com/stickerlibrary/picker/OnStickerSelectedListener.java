// Stand-in for the sticker library's pick callback.
package mystickers.com.stickerlibrary.picker;

import mystickers.com.stickerlibrary.model.Sticker;

public interface OnStickerSelectedListener {
    void onStickerSelected(Sticker sticker);
}
