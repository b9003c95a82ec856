package com.vuforia;

/**
 * Stand-in for the Vuforia engine's storage types (not served by any registry).
 */
public final class STORAGE_TYPE {
    public static final int STORAGE_ABSOLUTE = 2;
}
