package com.vuforia;

/**
 * Stand-in for the Vuforia engine's per-frame state (not served by any registry).
 */
public class State {

    private final TrackableResult result;

    State(TrackableResult result) {
        this.result = result;
    }

    public int getNumTrackableResults() {
        return result == null ? 0 : 1;
    }

    /**
     * idx is ignored here, unlike Vuforia.
     */
    public TrackableResult getTrackableResult(int idx) {
        return result;
    }
}
