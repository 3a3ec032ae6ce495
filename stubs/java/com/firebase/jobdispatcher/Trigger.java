/*
 * Stand-in for Firebase JobDispatcher's Trigger (not served by any registry): an execution window
 * in seconds from now; the stand-in starts the job at the window's start.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    private final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }

    public int getWindowStart() {
        return windowStart;
    }
}
