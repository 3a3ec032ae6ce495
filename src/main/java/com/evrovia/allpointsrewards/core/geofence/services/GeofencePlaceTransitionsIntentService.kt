/*
 * Reacts to enter and exit events for single place geofences, whose request IDs hold the numeric
 * place_id. For each triggering geofence it writes the at_location flag in the places provider. On
 * an enter that is not throttled for that place, it looks up the place name, sends an analytics
 * event, starts a notification request and then saves the time as the new throttle mark. Events
 * with errors, from mock locations or unreadable from the intent are logged and dropped.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.app.IntentService
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.evrovia.allpointsrewards.core.debug.DebugLogger
import com.evrovia.allpointsrewards.core.geofence.data.GeofenceContract as PlacesContract
import com.evrovia.allpointsrewards.core.geofence.services.GeofencePlaceTransitionsTags.tag as TAG
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelProvider
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.getPushNotificationToken
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.giant.R
import java.io.IOException

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the provider
 * queries and the Mixpanel flush do not block the main thread.
 */
class GeofencePlaceTransitionsIntentService : IntentService(TAG) {

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "Geo: onHandleIntent()")

        // Any throw inside ends the whole loop, including any geofences still waiting in it; for
        // example, a request ID of "abc" fails in toInt and lands in the catch below.
        try {
            GeofencingEvent
                    .fromIntent(intent)
                    ?.apply process@ {

                        // Leaves only the apply block; the elvis log below does not run, because
                        // apply still returns the event.
                        if (hasError()) {
                            Log.d(TAG, "Geo: onHandleIntent(); Geofence Error")
                            return@process
                        }

                        val geofenceTransition = geofenceTransition
                        triggeringLocation.apply location@ {
                            if (isFromMockProvider) {
                                Log.d(TAG, "Geo: onHandleIntent(); isFromMockProvider")
                                // Jumps out of the outer block, so no triggering geofence in this
                                // event is handled.
                                return@process
                            }
                            // Test that the reported transition was of interest.
                            when (geofenceTransition) {
                                Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT -> {
                                    // One event can carry several geofences; a throttled place
                                    // skips only its own notification.
                                    triggeringGeofences.forEach { geofence: Geofence ->
                                        val placeId = geofence.requestId
                                        val updatePlaceId = placeId.toInt()
                                        // Runs for both enter and exit and before the throttle
                                        // check, so the stored flag follows every transition, even
                                        // a throttled one.
                                        updateAtLocation(updatePlaceId, geofenceTransition)

                                        // Prevent a second message from coming from the same geofence within a short time.
                                        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                                                && !SessionPreferences.isGeofenceThrottled(updatePlaceId)) {

                                            // Null when no row matches; it is still sent as the
                                            // place name.
                                            val transitionName = getPlaceName(updatePlaceId)
                                            recordPlaceEntered(updatePlaceId, transitionName)

                                            // An exit never gets here, and sendEntryNotification
                                            // checks for enter again itself.
                                            sendEntryNotification(updatePlaceId, geofenceTransition, this@location)
                                            DebugLogger().logMessage()

                                            // Save the current time to remember when the last message was received
                                            SessionPreferences.setGeofenceThrottle(updatePlaceId, System.currentTimeMillis())

                                        }

                                        // Log the transition details.
                                        Log.d(TAG, "Geo: onHandleIntent(); " + describeTransition(geofenceTransition, placeId))
                                    }

                                }
                                else -> Log.d(TAG, "Geo: onHandleIntent(); " + getString(R.string.geofence_transition_invalid, geofenceTransition))
                            }
                        }
                    }
                    ?: Log.d(TAG, "Geo: onHandleIntent(); Geofence Error")
        } catch (throwable: Throwable) {
            // Document the error
            if (throwable !is IOException) {
                // IOException is caught but not passed to logThrowable; every other throwable is.
                logThrowable(throwable)
            }
        }

    }

    /**
     * Called only from the enter/exit branch, so the empty-string case is not reached there.
     */
    private fun describeTransition(type: Int, name: String) = when (type) {
        Geofence.GEOFENCE_TRANSITION_ENTER -> "$name Entered"
        Geofence.GEOFENCE_TRANSITION_EXIT -> "$name Exited"
        else -> ""
    }

    /**
     * Enter writes true and exit writes false into at_location. The row is matched by place_id,
     * not by the provider's _id.
     */
    private fun updateAtLocation(placeIdForDatabase: Int, status: Int) {
        contentResolver.update(
                PlacesContract.Places.CONTENT_URI,
                ContentValues().apply { put("at_location", status == Geofence.GEOFENCE_TRANSITION_ENTER) },
                "place_id = ?",
                arrayOf(placeIdForDatabase.toString())
        )
    }

    /**
     * Sends notification request to send message to user.
     *
     * @param retailerPlaceId Places Internal ID
     * @param geofenceTransition type of transition
     * @param location the triggering location
     */
    private fun sendEntryNotification(retailerPlaceId: Int, geofenceTransition: Int, location: Location) {
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Log.d(TAG, "Geo: onHandleIntent(); sendNotificationRequest($retailerPlaceId, $location)")

            val retailerId = retailerValue
            // Null when no user is logged in; it is passed on as null.
            val userKey = LoggedInUserKey.load()?.userKey
            val appVersion = "6.2.4"
            val pushToken = getPushNotificationToken()

            NotificationRequestService.start(this,
                    userKey,
                    retailerPlaceId,
                    location.latitude,
                    location.longitude,
                    retailerId,
                    appVersion,
                    pushToken
            )
        }
    }

    private fun getPlaceName(placeId: Int): String? {
        val cursor = contentResolver.query(
                PlacesContract.Places.buildPlaceUri(placeId.toLong()),
                projection,
                null,
                null,
                null
        )
        // A null cursor counts as zero rows, so the method returns null without a read.
        if ((cursor?.count ?: 0) < 1) {
            cursor?.close()
            return null
        }
        cursor?.moveToFirst()
        // Index 1 is place_name because of the projection's order.
        val name = cursor?.getString(1)

        cursor?.close()
        return name
    }

    /**
     * Records the place entry with Mixpanel.
     *
     * @param placeId
     * @param placeName
     */
    private fun recordPlaceEntered(placeId: Int, placeName: String?) {
        MixpanelEvent.PlaceRegionEntered.send(mapOf(
                EventProperties.placeId to placeId,
                EventProperties.placeName to placeName
        ))
        // Sends the queued event at once instead of waiting for a later batch.
        MixpanelProvider.getMixpanel(this).flush()
    }

    companion object {
        /**
         * getPlaceName reads by index, so the order of these columns must stay as it is.
         */
        private val projection = arrayOf(
                "places._id",
                "place_name"
        )
    }
}
