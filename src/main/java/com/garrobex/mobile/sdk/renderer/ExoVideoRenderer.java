package com.garrobex.mobile.sdk.renderer;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.mobile.sdk.annotations.PublicApi;
import com.garrobex.mobile.sdk.renderer.viewmodel.VideoVM;

/** A view that shows a video through the renderer view its subclass installs. */
@PublicApi
public class ExoVideoRenderer extends FrameLayout {

    // The model on show, for the installed renderer view.
    protected VideoVM vm;

    public ExoVideoRenderer(Context context) {
        super(context);
    }

    protected void setRenderer(View renderer) {
        removeAllViews();
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void render(VideoVM vm) {
        this.vm = vm;
    }

    public void dispose() {
        removeAllViews();
        vm = null;
    }
}
