/*
 * Job tags for PushNotificationTokenService; each constant's name is the tag string given to the
 * dispatcher.
 */
package com.evrovia.allpointsrewards.model

enum class PushNotificationTokenJobTag {
    Sync;
}
