/*
 * Adds camera orientation to ExoVideoRenderer. A device orientation sensor feeds
 * CameraOrientationModule. Each render call gives the module the view model's callbacks, and gives
 * it a new camera position only when the video URL, longitude or latitude has changed.
 */
package com.garrobex.mobile.sdk.renderer;

import android.content.Context;

import com.garrobex.mobile.sdk.renderer.sensor.CameraOrientationModule;
import com.garrobex.mobile.sdk.renderer.sensor.CameraOrientationSensor;
import com.garrobex.mobile.sdk.renderer.viewmodel.VideoVM;

class ThreeSixtyRenderer extends ExoVideoRenderer {

    /**
     * Both start at 0.0, so a first view model at longitude 0, latitude 0 counts as unchanged.
     */
    private double lat;
    private double lng;

    private String videoUrl;

    private final CameraOrientationModule cameraOrientationModule = new CameraOrientationModule();
    private final CameraOrientationSensor cameraOrientationSensor;

    private static final double EPSILON = 1e-11;

    public ThreeSixtyRenderer(Context context) {
        super(context);
        this.cameraOrientationSensor = new CameraOrientationSensor(context, cameraOrientationModule::setDeviceOrientation);
    }

    @Override
    public void render(VideoVM vm) {
        cameraOrientationModule.setCallbacks(vm.callbacks);

        super.render(vm);

        boolean isNewVideo;
        boolean longitudeChanged;
        boolean latitudeChanged;

        // A null URL after a non-null one counts as new, because equals(null) is false. Null after
        // null does not count as new. The stored URL is replaced only when the video is new.
        if ((videoUrl == null && vm.videoUrl != null) || (videoUrl != null && !videoUrl.equals(vm.videoUrl))) {
            videoUrl = vm.videoUrl;
            isNewVideo = true;
        } else {
            isNewVideo = false;
        }

        // Differences of 1e-11 or less count as equal: 10.0 against 10.000000000001 is no change.
        longitudeChanged = Math.abs(lng - vm.longitude) > EPSILON;
        latitudeChanged = Math.abs(lat - vm.latitude) > EPSILON;

        lng = vm.longitude;
        lat = vm.latitude;

        if (isNewVideo || longitudeChanged || latitudeChanged) {
            cameraOrientationModule.updateCameraPosition(lng, lat, isNewVideo);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        cameraOrientationSensor.dispose();
    }
}
