// Stand-in for the SDK's OpenGL ES view that draws the video on a sphere mesh: it holds what it is given.
package com.garrobex.mobile.sdk.renderer.internal;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.sdk.renderer.ExoVideoRenderer;
import com.garrobex.mobile.sdk.renderer.gles.Sphere;

public class GlEsRendererView extends View {

    public final Sphere mesh;
    public final ExoVideoRenderer renderer;

    public GlEsRendererView(Context context, Sphere mesh, ExoVideoRenderer renderer) {
        super(context);
        this.mesh = mesh;
        this.renderer = renderer;
    }
}
