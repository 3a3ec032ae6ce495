/*
 * Stand-in for Firebase Performance's FirebasePerfUrlConnection (not served by any registry):
 * instrument returns the connection it is given, measuring nothing.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
