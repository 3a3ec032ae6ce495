/*
 * Keeps running subscriptions keyed by ScheduleType and turns a job tag string back into a
 * ScheduleType, giving null for any unknown tag.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import io.reactivex.disposables.Disposable

internal object DatabaseSyncJobRegistry {

    val disposables: MutableMap<ScheduleType, Disposable> = mutableMapOf()

    val TAG = DatabaseSyncJobService::class.java.simpleName

    fun fromTag(id: String) = parseScheduleType(id)

    private fun parseScheduleType(id: String) =
            try {
                ScheduleType.valueOf(id)
            } catch (e: IllegalArgumentException) {
                null
            }
}
