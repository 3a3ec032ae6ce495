/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService (not served by any registry): a
 * Service whose subclass gets onMessageReceived and onNewToken (called directly, e.g. by a test,
 * as nothing delivers push messages here).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
