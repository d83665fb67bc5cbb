// Stand-in for the sticker library's keyboard: a row of the sticker images (PNG) of its own folder; a tap on one
// hands that sticker to its listener, its image served on this machine as the library's server would (by the GIF
// service's stand-in server, LocalGifServer, which serves the files of a folder). The stickers here are placeholders:
// tiny solid-colour PNGs (red, green, blue) generated locally, one colour each.
package mystickers.com.stickerlibrary.picker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tenor.android.core.network.LocalGifServer;

import java.io.File;
import java.net.URI;
import java.util.Arrays;

import mystickers.com.stickerlibrary.model.Sticker;

public class StickerKeyboardLayout extends FrameLayout {
    /** Serves this folder's stickers, from the first pick on. */
    private static LocalGifServer server;
    private OnStickerSelectedListener listener;

    public StickerKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        addView(row);
        File folder = new File(URI.create(StickerKeyboardLayout.class.getResource("StickerKeyboardLayout.class").toString())).getParentFile();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".png"));
        Arrays.sort(files);
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        for (File file : files) {
            String title = file.getName().replace(".png", "");
            ImageView image = new ImageView(context);
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            image.setContentDescription(title);
            image.setOnClickListener(v -> {
                if (server == null) server = new LocalGifServer(folder);
                if (listener != null) listener.onStickerSelected(new Sticker(title, server.getBase() + "media/" + file.getName(), "image/png"));
            });
            row.addView(image, new LinearLayout.LayoutParams(size, size));
        }
    }

    public void setOnStickerSelectedListener(OnStickerSelectedListener listener) {
        this.listener = listener;
    }

    public void hide() {
        setVisibility(GONE);
    }
}
