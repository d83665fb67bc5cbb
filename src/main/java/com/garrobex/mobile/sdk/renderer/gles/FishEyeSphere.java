package com.garrobex.mobile.sdk.renderer.gles;

/**
 * A {@link Sphere} for a dual fish-eye frame: the front lens (-z) fills the left half with its
 * image circle, the back lens the right half, each over 180 degrees.
 */
public class FishEyeSphere extends Sphere {

    public FishEyeSphere(int slices, int radius) {
        super(slices, radius);
    }

    @Override
    protected void texCoord(double x, double y, double z, float u, float v, int at) {
        boolean front = z <= 0;
        double r = Math.acos(front ? -z : z) / (Math.PI / 2); // 0 on the lens axis, 1 at its rim
        double angle = Math.atan2(y, front ? x : -x);
        texCoords[at] = (float) ((front ? 0.25 : 0.75) + 0.25 * r * Math.cos(angle));
        texCoords[at + 1] = (float) (0.5 - 0.5 * r * Math.sin(angle));
    }
}
