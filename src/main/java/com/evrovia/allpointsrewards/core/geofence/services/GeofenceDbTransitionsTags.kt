/*
 * Supplies a log tag from GeofenceDBTransitionsIntentService's simple class name.
 */
package com.evrovia.allpointsrewards.core.geofence.services

internal object GeofenceDbTransitionsTags {

    val tag = GeofenceDBTransitionsIntentService::class.java.simpleName
}
