/*
 * Holds a circular geofence's center, radius, expiry and transition mask in a form that is saved
 * as JSON. It converts to a Play services Geofence whose request id is the numeric id as text.
 */
package com.evrovia.allpointsrewards.core.geofence.prefs

import com.google.android.gms.location.Geofence

class SimpleGeofence(
        private val requestId: Long,
        val latitude: Double,
        val longitude: Double,
        val radius: Float,
        private val expiration: Long,
        private val transitionTypes: Int) {

    fun toGeofence(): Geofence {
        return Geofence.Builder()
                .setRequestId(requestId.toString())
                .setTransitionTypes(transitionTypes)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expiration)
                .build()
    }
}
