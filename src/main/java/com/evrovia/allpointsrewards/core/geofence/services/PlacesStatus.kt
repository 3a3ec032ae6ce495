/*
 * Places readiness states; placesStatus reads UNKNOWN when none is stored.
 */
package com.evrovia.allpointsrewards.core.geofence.services

enum class PlacesStatus {
    OK,
    UNKNOWN
}
