/*
 * Stand-in for Firebase JobDispatcher's Driver (not served by any registry): what hands a
 * scheduled job on to be run.
 */
package com.firebase.jobdispatcher;

public interface Driver {

    void schedule(Job job);
}
