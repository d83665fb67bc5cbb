/*
 * Public 360-degree renderer that draws video on a FishEyeSphere mesh, while ThreeSixtyRenderer
 * supplies the camera orientation and handles view-model updates.
 */
package com.garrobex.mobile.sdk.renderer;

import android.content.Context;

import com.garrobex.mobile.sdk.annotations.PublicApi;
import com.garrobex.mobile.sdk.renderer.gles.FishEyeSphere;
import com.garrobex.mobile.sdk.renderer.internal.GlEsRendererView;

@PublicApi
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public final class ExoFishEyeRenderer extends ThreeSixtyRenderer {

    public ExoFishEyeRenderer(Context context) {
        super(context);
        setRenderer(new GlEsRendererView(context, new FishEyeSphere(90, 500), this));
    }
}
