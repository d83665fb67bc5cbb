// Stand-in for the SDK's view that draws a flat video: it holds what it is given.
package com.garrobex.mobile.sdk.renderer.internal;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.sdk.renderer.ExoVideoRenderer;

public class FlatRendererView extends View {

    public final ExoVideoRenderer renderer;

    public FlatRendererView(Context context, ExoVideoRenderer renderer) {
        super(context);
        this.renderer = renderer;
    }
}
