/*
 * Stand-in for Firebase Instance ID's result type (not served by any registry): what getInstanceId gives.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
