package com.vuforia;

/**
 * Stand-in for the Vuforia engine's 4x4 matrix, column-major as OpenGL takes it (not served by
 * any registry).
 */
public class Matrix44F {

    private final float[] data;

    Matrix44F(float[] data) {
        this.data = data;
    }

    public float[] getData() {
        return data;
    }
}
