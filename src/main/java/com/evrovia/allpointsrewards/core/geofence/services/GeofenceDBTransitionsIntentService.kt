/*
 * Handles the geofencing event for the database region. Events that carry an error, come from a
 * mock provider or cannot be read from the intent are logged and dropped. Only an exit starts
 * work: it schedules a one-off run of DatabaseSyncJobService, whose sync, on success, saves a new
 * region geofence and registers geofences again. An enter is only logged.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.evrovia.allpointsrewards.core.geofence.services.GeofenceDbTransitionsTags.tag as TAG
import com.evrovia.giant.R

/**
 * This Service handles when the database region Geofence is either entered or exited.
 *
 * - Schedules a database sync when the region is exited.
 * - Filters Out System level errors.
 */
class GeofenceDBTransitionsIntentService : IntentService(TAG) {

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "Geo: onHandleIntent()")
        GeofencingEvent
                .fromIntent(intent)
                ?.apply process@ {

                    // return@process ends only the apply block; apply still returns the non-null
                    // event, so the elvis log below does not also run.
                    if (hasError()) {
                        Log.d(TAG, "Geo: onHandleIntent(); Geofence Error")
                        return@process
                    }

                    // Mock locations are dropped so a faked position cannot start a sync.
                    if (triggeringLocation.isFromMockProvider) {
                        Log.d(TAG, "Geo: onHandleIntent(); isFromMockProvider")
                        return@process
                    }

                    // Test that the reported transition was of interest.
                    when (geofenceTransition) {
                        Geofence.GEOFENCE_TRANSITION_ENTER -> {
                            Log.d(TAG, "Geo: onHandleIntentDB(); entering Region")
                        }
                        Geofence.GEOFENCE_TRANSITION_EXIT -> {
                            Log.d(TAG, "Geo: onHandleIntent(); DB exited Region")
                            // The one-off job replaces any current job with the same tag, so
                            // several quick exits do not stack syncs.
                            DatabaseSyncJobService.scheduleOneOffSync()
                        }
                        else -> {
                            // Log the invalid transition.
                            Log.d(TAG, "Geo: onHandleIntentDB(); " + this@GeofenceDBTransitionsIntentService.getString(
                                    R.string.geofence_transition_invalid,
                                    this@process.geofenceTransition))
                        }
                    }
                }
                ?: Log.d(TAG, "Geo: onHandleIntent(); Geofence Error")
    }
}
