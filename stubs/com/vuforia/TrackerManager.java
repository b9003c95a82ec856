package com.vuforia;

/**
 * Stand-in for the Vuforia engine (not served by any registry): hands out the one object tracker.
 */
public class TrackerManager {

    private static final TrackerManager INSTANCE = new TrackerManager();
    final ObjectTracker objectTracker = new ObjectTracker();

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * type is ignored here; Vuforia creates a tracker per type.
     */
    public ObjectTracker initTracker(int type) {
        return objectTracker;
    }
}
