package com.vuforia;

/**
 * Stand-in for the Vuforia engine's two-int vector (not served by any registry): only what
 * RuntimeImageSource calls.
 */
public class Vec2I {

    /**
     * Always 0 here; Vuforia returns the object's native pointer.
     */
    protected static long getCPtr(Vec2I obj) {
        return 0L;
    }
}
