/*
 * Supplies a log tag from GeofencePlaceTransitionsIntentService's simple class name.
 */
package com.evrovia.allpointsrewards.core.geofence.services

internal object GeofencePlaceTransitionsTags {

    val tag = GeofencePlaceTransitionsIntentService::class.java.simpleName
}
