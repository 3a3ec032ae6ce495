/*
 * Feeds fused results into the updates stream by emitting each result's last location. When the
 * provider reports location unavailable, it unregisters itself and completes, so getFreshLocation
 * reduces whatever arrived so far.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import io.reactivex.ObservableEmitter

internal class UpdateCallback(private val emitter: ObservableEmitter<Location>, private val client: FusedLocationProviderClient) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        emitter.onNext(locationResult.lastLocation!!)
    }

    override fun onLocationAvailability(availability: LocationAvailability) {
        if (!availability.isLocationAvailable) {
            client.removeLocationUpdates(this)
            emitter.onComplete()
        }
    }

}
