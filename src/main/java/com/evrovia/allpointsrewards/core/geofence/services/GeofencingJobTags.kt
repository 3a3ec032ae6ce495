/*
 * Holds running geofencing-job subscriptions keyed by JobAction, shared by onStartJob and
 * onStopJob, and parses job tags, giving null for unknown ones.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import io.reactivex.disposables.Disposable

internal object GeofencingJobTags {

    val disposables: MutableMap<JobAction, Disposable> = mutableMapOf()

    val tag = GeofencingJobService::class.java.simpleName

    fun jobActionFor(id: String) = parseJobAction(id)

    private fun parseJobAction(id: String) =
            try {
                JobAction.valueOf(id)
            } catch (e: IllegalArgumentException) {
                null
            }
}
