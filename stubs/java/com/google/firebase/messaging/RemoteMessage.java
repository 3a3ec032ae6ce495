/*
 * Stand-in for Firebase Messaging's RemoteMessage (not served by any registry): a message
 * carrying its data payload; a test builds one from a map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
