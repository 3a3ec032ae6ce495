/*
 * Tags GeofencingJobService accepts; Start is the only one.
 */
package com.evrovia.allpointsrewards.core.geofence.services

internal enum class JobAction {
    Start
}
