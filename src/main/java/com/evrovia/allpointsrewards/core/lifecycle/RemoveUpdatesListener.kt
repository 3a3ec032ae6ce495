/*
 * Cancellable on the updates emitter: disposing the stream, as takeUntil does at the
 * getFreshLocation timeout, unregisters the callback from the fused client.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import io.reactivex.functions.Cancellable

internal class RemoveUpdatesListener(private val client: FusedLocationProviderClient, private val callback: LocationCallback) : Cancellable {

    override fun cancel() {
        client.removeLocationUpdates(callback)
    }

}
