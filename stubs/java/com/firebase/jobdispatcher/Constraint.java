/*
 * Stand-in for Firebase JobDispatcher's Constraint (not served by any registry): the constraint
 * constant the code passes; the stand-in takes constraints but does not wait for them.
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
