/*
 * Registers itself with the system sensor service for the rotation-vector sensor as soon as it is
 * built, at game rate, and turns each reading into a 4x4 rotation matrix for the listener until
 * dispose unregisters it. The same array is refilled and handed over on every event, so a listener
 * that keeps a reading must copy it.
 */
package com.garrobex.mobile.sdk.renderer.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Hands the device's rotation, from its rotation-vector sensor, to a listener until disposed. */
public class CameraOrientationSensor implements SensorEventListener {

    public interface Listener {
        /** rotation: 4x4, device to world as SensorManager.getRotationMatrixFromVector gives it. */
        void onDeviceOrientation(float[] rotation);
    }

    private final SensorManager sensorManager;
    private final Listener listener;
    private final float[] rotation = new float[16];

    public CameraOrientationSensor(Context context, Listener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A 16-element array makes getRotationMatrixFromVector write the 4x4 form that the
        // listener's contract promises.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        listener.onDeviceOrientation(rotation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void dispose() {
        sensorManager.unregisterListener(this);
    }
}
