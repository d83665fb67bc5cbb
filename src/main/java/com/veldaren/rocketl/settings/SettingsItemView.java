/*
 * A custom list row that shows one settings entry as an icon and a label. It is created from the
 * item_settings layout, whose root must be this class for the cast in inflate to hold.
 * onFinishInflate finds and keeps the two child views. bind stores a model and copies its
 * drawable, optional tint and text into them, so bind only works after inflation has finished.
 */
package com.veldaren.rocketl.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.myhomescreen.messenger.home.emoji.lite.R;

public class SettingsItemView extends RelativeLayout {

    private TextView itemTextView;
    private ImageView itemImageView;
    private SettingsItemModel item;

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns null when there is no parent, because the inflater needs the parent's context.
     */
    public static SettingsItemView inflate(ViewGroup parent, boolean attachToRoot) {
        if (parent == null) return null;

        return (SettingsItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_settings, parent, attachToRoot);
    }

    /**
     * Looks up both children once, so bind and the update methods can use the stored fields
     * without searching the tree.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        itemTextView = getView(R.id.textView_settings_item);
        itemImageView = getView(R.id.imageView_settings_item);
    }

    public SettingsItemModel getItem() {
        return item;
    }

    private void updateView() {
        SettingsItemModel settingsItem = getItem();

        // Binding a null model reaches this check and throws, rather than failing later on the
        // model's getters.
        if (settingsItem == null) throw new IllegalStateException("member must be set before" +
                " updating this view");

        updateAvatar(settingsItem);
        updateName(settingsItem);
    }

    private void updateAvatar(SettingsItemModel model) {
        int drawable = model.getDrawable();
        itemImageView.setImageResource(drawable);

        // A null tint clears the filter, so a row bound again does not keep the previous item's
        // tint.
        Integer tint = model.getDrawableTint();
        if (tint != null)
            itemImageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        else
            itemImageView.setColorFilter(null);
    }

    private void updateName(SettingsItemModel model) {
        String text = model.getText();
        itemTextView.setText(text);
    }

    public void bind(SettingsItemModel model) {
        item = model;
        updateView();
    }

    /**
     * The cast is unchecked: a wrong target type fails only where the caller uses the result, not
     * here.
     */
    public <T extends View> T getView(int id) {
        return (T) findViewById(id);
    }
}
