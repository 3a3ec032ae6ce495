/*
 * Supplies a log tag from NotificationRequestService's simple class name.
 */
package com.evrovia.allpointsrewards.core.geofence.services

internal object NotificationTags {

    val tag = NotificationRequestService::class.java.simpleName
}
