package com.garrobex.mobile.sdk.renderer.gles;

/**
 * A sphere around the camera, to be drawn from inside with an equirectangular video frame:
 * longitude 0 lies at the frame's centre and ahead (-z), latitude 90 at its top.
 */
public class Sphere {

    public final float[] vertices;  // x, y, z per vertex
    public final float[] texCoords; // u, v per vertex
    public final short[] indices;   // two triangles per quad

    public Sphere(int slices, int radius) {
        int stacks = slices / 2;
        vertices = new float[(slices + 1) * (stacks + 1) * 3];
        texCoords = new float[(slices + 1) * (stacks + 1) * 2];
        indices = new short[slices * stacks * 6];
        int n = 0;
        for (int stack = 0; stack <= stacks; stack++) {
            double polar = Math.PI * stack / stacks;
            for (int slice = 0; slice <= slices; slice++, n++) {
                double azimuth = 2 * Math.PI * slice / slices - Math.PI;
                double x = Math.sin(polar) * Math.sin(azimuth);
                double y = Math.cos(polar);
                double z = -Math.sin(polar) * Math.cos(azimuth);
                vertices[n * 3] = (float) (x * radius);
                vertices[n * 3 + 1] = (float) (y * radius);
                vertices[n * 3 + 2] = (float) (z * radius);
                texCoord(x, y, z, (float) slice / slices, (float) stack / stacks, n * 2);
            }
        }
        int i = 0;
        for (int stack = 0; stack < stacks; stack++) {
            for (int slice = 0; slice < slices; slice++) {
                int a = stack * (slices + 1) + slice;
                int b = a + slices + 1;
                indices[i++] = (short) a;
                indices[i++] = (short) b;
                indices[i++] = (short) (a + 1);
                indices[i++] = (short) (a + 1);
                indices[i++] = (short) b;
                indices[i++] = (short) (b + 1);
            }
        }
    }

    /** Sets the texture coordinates of the vertex in direction x, y, z, at u, v of an equirectangular frame. */
    protected void texCoord(double x, double y, double z, float u, float v, int at) {
        texCoords[at] = u;
        texCoords[at + 1] = v;
    }
}
