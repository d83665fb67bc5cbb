package com.garrobex.mobile.sdk.renderer.viewmodel;

/** What a renderer shows: the video and the point of it to look at, in degrees. */
public class VideoVM {

    public interface Callbacks {
        /** camera: the 4x4 column-major view rotation that the video is drawn with. */
        void onCameraMoved(float[] camera);
    }

    public Callbacks callbacks;
    public String videoUrl;
    public double longitude;
    public double latitude;
}
