package com.vuforia;

/**
 * Stand-in for the Vuforia engine's trackable (not served by any registry).
 */
public class Trackable {

    private final String name;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
