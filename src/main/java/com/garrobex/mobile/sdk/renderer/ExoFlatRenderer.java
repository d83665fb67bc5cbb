/*
 * Public renderer for flat video that extends ExoVideoRenderer directly, so it sets up no
 * orientation sensor and tracks no camera position.
 */
package com.garrobex.mobile.sdk.renderer;

import android.content.Context;

import com.garrobex.mobile.sdk.annotations.PublicApi;
import com.garrobex.mobile.sdk.renderer.internal.FlatRendererView;

@PublicApi
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public final class ExoFlatRenderer extends ExoVideoRenderer {

    public ExoFlatRenderer(Context context) {
        super(context);
        setRenderer(new FlatRendererView(context, this));
    }
}
