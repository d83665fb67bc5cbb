/*
 * Public 360-degree renderer that draws video on a Sphere mesh, with ThreeSixtyRenderer supplying
 * the camera orientation and view-model handling.
 */
package com.garrobex.mobile.sdk.renderer;

import android.content.Context;

import com.garrobex.mobile.sdk.annotations.PublicApi;
import com.garrobex.mobile.sdk.renderer.gles.Sphere;
import com.garrobex.mobile.sdk.renderer.internal.GlEsRendererView;

@PublicApi
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public final class ExoSphereRenderer extends ThreeSixtyRenderer {

    public ExoSphereRenderer(Context context) {
        super(context);
        // The view is built from getContext() rather than from the constructor's context argument.
        setRenderer(new GlEsRendererView(getContext(), new Sphere(90, 500), this));
    }
}
