package com.garrobex.mobile.sdk.renderer.sensor;

import android.opengl.Matrix;

import com.garrobex.mobile.sdk.renderer.viewmodel.VideoVM;

/**
 * The camera's rotation: towards the video's longitude and latitude, then turned as the device
 * has turned since the video started. Each change goes to the callbacks.
 */
public class CameraOrientationModule {

    private final float[] device = new float[16];    // world to device, column-major
    private final float[] reference = new float[16]; // the same, when the video started
    private final float[] view = new float[16];      // sphere to camera, from longitude and latitude
    private final float[] turn = new float[16];
    private final float[] camera = new float[16];

    private VideoVM.Callbacks callbacks;

    public CameraOrientationModule() {
        Matrix.setIdentityM(device, 0);
        Matrix.setIdentityM(reference, 0);
        Matrix.setIdentityM(view, 0);
    }

    public void setCallbacks(VideoVM.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** rotation: device to world, row-major, so world to device as OpenGL reads it. */
    public void setDeviceOrientation(float[] rotation) {
        System.arraycopy(rotation, 0, device, 0, 16);
        move();
    }

    /** Looks at lng, lat (degrees); a new video also takes the device's present pose as ahead. */
    public void updateCameraPosition(double lng, double lat, boolean isNewVideo) {
        if (isNewVideo) {
            System.arraycopy(device, 0, reference, 0, 16);
        }
        Matrix.setRotateM(view, 0, (float) -lat, 1, 0, 0);
        Matrix.rotateM(view, 0, (float) lng, 0, 1, 0);
        move();
    }

    private void move() {
        Matrix.transposeM(turn, 0, reference, 0);
        Matrix.multiplyMM(camera, 0, device, 0, turn, 0);
        System.arraycopy(camera, 0, turn, 0, 16);
        Matrix.multiplyMM(camera, 0, turn, 0, view, 0);
        if (callbacks != null) {
            callbacks.onCameraMoved(camera);
        }
    }
}
