package com.vuforia;

/**
 * Stand-in for the Vuforia engine's tracking result (not served by any registry): the target
 * faces the camera 300 units in front of it.
 */
public class TrackableResult {

    private final Trackable trackable;

    TrackableResult(Trackable trackable) {
        this.trackable = trackable;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Matrix34F getPose() {
        return new Matrix34F(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 300});
    }
}
