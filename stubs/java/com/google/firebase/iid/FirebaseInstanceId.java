/*
 * Stand-in for Firebase Instance ID (not served by any registry): getToken gives a random token
 * for this install, kept in memory per sender and scope and stable until deleteToken drops it.
 * getInstanceId (called by Mixpanel) answers with this install's id and its default token.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final Map<String, String> tokens = new HashMap<>();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            String token = getToken("default", "FCM");
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() { return id; }
                public String getToken() { return token; }
            });
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        tokens.remove(authorizedEntity + "|" + scope);
    }
}
