/*
 * Re-registers the app's geofences with the Play Services geofencing client in two groups: up to
 * 99 rows from the Places content provider, and a single master geofence loaded from preferences.
 * Callers go through registrationAction, which holds a private lock so that one thread at a time
 * reads and replaces the two remembered PendingIntents. Each run first removes the geofences tied
 * to the previous PendingIntent of a group. It then adds the new ones and stores the new
 * PendingIntent, or null when nothing was added for that group.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.evrovia.allpointsrewards.core.geofence.data.GeofenceContract.Places
import com.evrovia.allpointsrewards.core.geofence.prefs.SimpleGeofence
import com.evrovia.allpointsrewards.core.geofence.prefs.loadGeofence
import com.evrovia.allpointsrewards.rx.nullable.unitIf

/**
 * Provides a safe interface for registering/unregistering geofences.
 * This interface prevents multiple threads from racing to set static values.
 * Only the methods in this interface should be accessed externally.
 */
internal object GeofenceRegistrar {

    /**
     * The loop reads these columns by index: place_id is 1, coord_lat 2, coord_long 3 and
     * place_radius 4. Reordering this array changes which values go into each geofence.
     */
    private val projection = arrayOf(
            "places._id",
            "place_id",
            "coord_lat",
            "coord_long",
            "place_radius"
    )

    private val lock = Any()

    /**
     * Holds the PendingIntent from the last master registration, so the next run can remove
     * exactly that geofence; null means none is registered.
     */
    private var masterPendingIntent : PendingIntent? = null
    /**
     * Holds the PendingIntent from the last place registration, used the same way as
     * masterPendingIntent for the place group.
     */
    private var placesPendingIntent : PendingIntent? = null

    val registrationAction : (Context) -> Unit = { context ->
        synchronized(lock) { addGeofences(context) }
    }

    private fun addGeofences(context: Context) {
        Log.d("AddGeofencesService", "Geo: addGeofences()")

        // return if we don't have permission to access fine location
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission nothing is removed or added, so the previously
            // registered geofences stay in place.
            return
        }

        // If the Places query returns null, neither the place geofences nor the master geofence
        // are touched in this run.
        val googleApi = LocationServices.getGeofencingClient(context)

        // Remove old geofences
        context.contentResolver.query(Places.CONTENT_URI, projection, null, null, null)
                ?.let { cursor ->
                    // Unregister places geofences
                    placesPendingIntent?.let { googleApi.removeGeofences(it) }
                    Log.d("AddGeofencesService", "Geo: addGeofences(); Removed previous places geofences")

                    // Register new places geofences
                    placesPendingIntent = unitIf(cursor.count > 0)
                            ?.let {
                                // This is only created when the cursor has at least one row, so an
                                // empty Places table leaves placesPendingIntent null. Both groups
                                // use request code 0 but target different service classes, so
                                // their PendingIntents stay distinct.
                                PendingIntent.getService(context, 0,
                                        Intent(context, GeofencePlaceTransitionsIntentService::class.java),
                                        PendingIntent.FLAG_UPDATE_CURRENT)
                            }
                            ?.also { pendingIntent ->
                                val builder = GeofencingRequest.Builder()

                                // at most 99 places are registered
                                for (i in 0 until 99) {
                                    // The loop stops early when rows run out, so 10 rows register
                                    // 10 geofences, while 150 rows register only the first 99.
                                    if (!cursor.moveToNext()) break

                                    // Each row becomes a geofence built from its id, coordinates
                                    // and radius. The trailing -1L and 3 are the same for every
                                    // place.
                                    SimpleGeofence(
                                            cursor.getLong(1),
                                            cursor.getDouble(2),
                                            cursor.getDouble(3),
                                            cursor.getFloat(4),
                                            -1L,
                                            3)
                                            .toGeofence()
                                            .let(builder::addGeofence)
                                }

                                cursor.close()

                                // All collected places go in one request tied to the places
                                // PendingIntent, so a transition on any of them starts
                                // GeofencePlaceTransitionsIntentService.
                                googleApi.addGeofences(builder.build(), pendingIntent)

                                Log.d("AddGeofencesService", "Geo: addGeofences(); Added place geofences")
                            }
                    cursor.close()

                    // Unregister master geofence
                    masterPendingIntent?.let { googleApi.removeGeofences(it) }
                    Log.d("AddGeofencesService", "Geo: addGeofences(); Removed previous master geofence")

                    // Register new master geofence
                    masterPendingIntent = context.loadGeofence()
                            ?.let { masterGeofence ->
                                val pendingIntent = PendingIntent.getService(context, 0,
                                        Intent(context, GeofenceDBTransitionsIntentService::class.java),
                                        PendingIntent.FLAG_UPDATE_CURRENT)
                                // The master geofence gets its own request and PendingIntent,
                                // aimed at GeofenceDBTransitionsIntentService, separate from the
                                // place group.
                                val builder = GeofencingRequest.Builder()
                                        .also { builder ->
                                            masterGeofence
                                                    .toGeofence()
                                                    .let(builder::addGeofence)
                                        }
                                googleApi.addGeofences(builder.build(), pendingIntent)

                                Log.d("AddGeofencesService", "Geo: addGeofences(); Added master geofence")
                                // Returning the PendingIntent stores it in masterPendingIntent.
                                // When loadGeofence returns null, the field becomes null and no
                                // master geofence is added.
                                pendingIntent
                            }
                }
    }
}
