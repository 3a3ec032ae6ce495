/*
 * Receives Firebase Cloud Messaging callbacks. Message data payloads go to NotificationDisplayer
 * for display, and a token refresh asks PushNotificationTokenService to resync.
 */
package com.evrovia.allpointsrewards.core.gcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evrovia.allpointsrewards.model.PushNotificationTokenService

class MyFcmListenerService : FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        remoteMessage?.data?.also { data ->
            NotificationDisplayer.showNotification(baseContext, data)
        }
    }

    override fun onNewToken(token: String) {
        Log.e(MyFcmListenerService::class.java.simpleName, "PushToken: onTokenRefresh()")
        // The token argument is not used here; only a resync is triggered.
        PushNotificationTokenService.resync()
    }
}
