package com.vuforia;

/**
 * Stand-in for the Vuforia engine's 3x4 pose matrix, row-major (not served by any registry).
 */
public class Matrix34F {

    private final float[] data;

    Matrix34F(float[] data) {
        this.data = data;
    }

    public float[] getData() {
        return data;
    }
}
