package com.vuforia;

/**
 * Stand-in for the Vuforia engine's camera (not served by any registry). There is no camera: a
 * test or run shows it a target by name with showTarget, its one member beyond the engine's.
 */
public class CameraDevice {

    private static final CameraDevice INSTANCE = new CameraDevice();
    volatile String shownTarget;

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /** Puts the named target in front of the camera; null takes it away. */
    public void showTarget(String name) {
        shownTarget = name;
    }
}
