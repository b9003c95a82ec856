package com.vuforia;

/**
 * Stand-in for the Vuforia engine's frame loop (not served by any registry): each frame's state
 * holds the target in front of the camera when the active data set lists it.
 */
public class Renderer {

    private static final Renderer INSTANCE = new Renderer();

    public static Renderer getInstance() {
        return INSTANCE;
    }

    public State begin() {
        DataSet dataSet = TrackerManager.getInstance().objectTracker.active;
        String shown = CameraDevice.getInstance().shownTarget;
        boolean inView = dataSet != null && dataSet.names != null && dataSet.names.contains(shown);
        return new State(inView ? new TrackableResult(new Trackable(shown)) : null);
    }

    public void end() {
    }
}
