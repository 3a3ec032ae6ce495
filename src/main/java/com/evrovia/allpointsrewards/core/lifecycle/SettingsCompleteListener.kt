/*
 * Bridges a location-settings Task to a SingleEmitter. Success emits the response. Failure
 * forwards the exception, and when that is a ResolvableApiException, checkLocationSettings starts
 * the system resolution.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.reactivex.SingleEmitter

internal class SettingsCompleteListener(private val task: Task<LocationSettingsResponse>, private val singleEmitter: SingleEmitter<LocationSettingsResponse>) : OnCompleteListener<LocationSettingsResponse> {

    override fun onComplete(it: Task<LocationSettingsResponse>) {
        when {
            task.isSuccessful -> singleEmitter.onSuccess(task.result!!)
            else -> singleEmitter.onError(task.exception!!)
        }
    }

}
