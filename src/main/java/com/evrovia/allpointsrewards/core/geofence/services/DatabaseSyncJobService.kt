package com.evrovia.allpointsrewards.core.geofence.services

import android.content.ContentValues
import android.content.Context
import android.location.Location
import android.net.Uri
import android.util.Log
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.evrovia.allpointsrewards.core.api.UnitConverter
import com.evrovia.allpointsrewards.core.geofence.data.GeofenceContract as PlacesContract
import com.evrovia.allpointsrewards.core.geofence.prefs.saveGeofence
import com.evrovia.allpointsrewards.core.geofence.prefs.saveStatus
import com.evrovia.allpointsrewards.core.geofence.prefs.SimpleGeofence
import com.evrovia.allpointsrewards.core.lifecycle.LocationUnavailableException
import com.evrovia.allpointsrewards.core.lifecycle.getFreshLocation
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.view.fetchText
import com.evrovia.allpointsrewards.view.getGeofenceBlockReason
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logThrowable
import java.util.Vector
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException

/**
 * JobScheduler service to sync the Places database at defined intervals.
 */
class DatabaseSyncJobService : JobService() {

    /**
     * Both jobs use a JobType name as their tag. onStartJob and onStopJob resolve it with
     * DatabaseSyncJobRegistry.fromTag and do nothing for tags that give null.
     */
    companion object Scheduler {

        fun scheduleRecurringSync() {
            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: scheduleRecurringSync()")
            val app = AllPointRewardsApplication.instance
            val dispatcher  = app.firebaseJobDispatcher
            // The window runs from 24 to 48 hours, given in seconds: 86400 to 172800.
            val intervalStart = TimeUnit.HOURS.toSeconds(24).toInt()
            val intervalEnd = TimeUnit.HOURS.toSeconds(48).toInt()
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(DatabaseSyncJobService::class.java)
                    .setTag(ScheduleType.Recurring.name)
                    .setRecurring(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setLifetime(2)
                    .setTrigger(Trigger.executionWindow(intervalStart, intervalEnd))
                    .setReplaceCurrent(false)
                    .setConstraints(*intArrayOf(2))
                    .build()
            )
        }

        fun scheduleOneOffSync() {
            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: scheduleOneOffSync()")
            val app = AllPointRewardsApplication.instance
            val dispatcher  = app.firebaseJobDispatcher
            // Both bounds are 0 seconds. Only the tag and these builder options tell this job
            // apart from the recurring one.
            val intervalStart = TimeUnit.MINUTES.toSeconds(0).toInt()
            val intervalEnd = TimeUnit.MINUTES.toSeconds(0).toInt()
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(DatabaseSyncJobService::class.java)
                    .setTag(ScheduleType.OneOff.name)
                    .setTrigger(Trigger.executionWindow(intervalStart, intervalEnd))
                    .setReplaceCurrent(true)
                    .setConstraints(*intArrayOf(2))
                    .build()
            )
        }
    }

    /**
     * At most one sync runs per JobType. A second start of the same type reuses the held sync
     * instead of starting another. Returns true while a sync is held, so jobFinished is called
     * later. An unknown tag returns false.
     */
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        Log.d(DatabaseSyncJobRegistry.TAG, "Geo: onStartJob(); " + jobParameters.tag)

        val fullTag = jobParameters.tag
        val type = DatabaseSyncJobRegistry.fromTag(fullTag)
        type?.let {
            var disposable = DatabaseSyncJobRegistry.disposables[it]
            if (disposable == null) {
                disposable = databaseSync()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({                    // onSuccess
                            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: onStartJob(); finished successfully $type")
                            // The entry is removed before jobFinished, so the next start of this
                            // type builds a new sync.
                            DatabaseSyncJobRegistry.disposables.remove(it)
                            jobFinished(jobParameters, false)
                        }, { t ->               // onError
                            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: onStartJob(); $t")
                            DatabaseSyncJobRegistry.disposables.remove(it)
                            // Only the recurring job asks to be rescheduled after an error.
                            val reschedule = when (it) {
                                /* No need to reschedule onError for one-off sync. */
                                ScheduleType.OneOff -> false
                                ScheduleType.Recurring -> true
                            }
                            jobFinished(jobParameters, reschedule)

                            // Blocked geofencing and missing locations are expected and not logged.
                            if (t !is GeofenceException && t !is LocationUnavailableException) {
                                logThrowable(t)
                            }
                        })
                DatabaseSyncJobRegistry.disposables[it] = disposable
            }
            return disposable != null
        }
        return false
    }

    /**
     * Removes the held sync for this type and calls dispose() on it. Returns true, asking for a retry,
     * only when a sync was held. Returns false for an unknown tag or when nothing is held.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        Log.d(DatabaseSyncJobRegistry.TAG, "Geo: onStopJob(); " + jobParameters.tag)

        val fullTag = jobParameters.tag
        val type = DatabaseSyncJobRegistry.fromTag(fullTag)
        type?.let { jobType ->
            DatabaseSyncJobRegistry.disposables[jobType]
                    ?.apply {
                        DatabaseSyncJobRegistry.disposables.remove(jobType)
                        dispose()
                    }
                    ?.let { return true }
        }
        return false
    }

    // Main Method ////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the Places list from the API and saves the new list to the DB.
     *
     * @return A [io.reactivex.Completable] that performs the sync.
     */
    private fun databaseSync(): io.reactivex.Completable {
        // Order: stop with GeofenceException when geofencing is blocked, then get a fresh location
        // (LocationUnavailableException when there is none), then fetch, parse and store. A null
        // from any helper becomes an exception, so nothing is written until all parsing has
        // succeeded.
        return Single
                .create(SingleOnSubscribe {
                    Log.d(DatabaseSyncJobRegistry.TAG, "Geo: databaseSync()")
                    val error = getGeofenceBlockReason()
                    if (error != null) {
                        it.onError(GeofenceException(error))  // end the chain with an error if
                                                        // geofencing is blocked
                        return@SingleOnSubscribe
                    } else {
                        it.onSuccess(Unit)
                    }
                })
                .flatMap({ _ ->
                    getFreshLocation(
                            this,
                            accuracy = null,
                            timeoutSeconds = null
                    ).toSingle()
                            .onErrorResumeNext(Single.error(LocationUnavailableException()))
                })
                .observeOn(io.reactivex.schedulers.Schedulers.io())   // fetchText in getPlacesFromHost is not allowed to run
                                    // on the main thread
                .map { location ->
                    val placesString = getPlacesFromHost(this, location)
                            ?: throw Exception("getPlacesFromHost($location) is null")

                    val placesJsonArray = getJsonArrayFromString(placesString)
                            ?: throw Exception("getJsonArrayFromString is null")

                    val values = contentValuesFromJson(placesJsonArray)
                            ?: throw Exception("contentValuesFromJson is null")

                    // Worked example: a farthest distance of 12.5 miles is about 20117 m, so the
                    // region radius is about 19767 m. With 99 or fewer places it is about 160934 -
                    // 350 = 160584 m.
                    val distance = getFarthestDistance(placesJsonArray)
                            ?: throw Exception("getFarthestDistance is null")

                    val newGeofenceLocation = SimpleGeofence(
                            1L,
                            location.latitude,
                            location.longitude,
                            // pull back a little to stay within the farthest place
                            distance - 350.0f,
                            -1L,
                            3
                    )
                    // The region is saved before the places are replaced. The status, sync time
                    // and re-registration follow only if replacePlaces returns.
                    saveGeofence(newGeofenceLocation)

                    replacePlaces(this, values)
                    saveStatus(PlacesStatus.OK)
                    Log.d(DatabaseSyncJobRegistry.TAG, "Geo: databaseSync(); Sync Complete. " + values.size + " Inserted")

                    val defaultPrefs = AllPointRewardsApplication.instance.defaultSharedPreferences
                    // Stored as epoch milliseconds.
                    defaultPrefs.edit().putLong("GeofenceDatabaseSyncedTime", System.currentTimeMillis()).apply()

                    // Re-registering geofences happens only when a sync completes successfully.
                    GeofenceRegistrar.registrationAction(this)
                }
                .ignoreElement()
    }

    // Helpers
    // ---------------------------------------------------------------------------------------------

    /**
     * Converts json string to JSONArray
     *
     * @param body This is the json string to convert. NOTE: This may not be a json object!
     * @return Nullable <JSONArray> object.
     */
    private fun getJsonArrayFromString(body: String?): JSONArray? {
        // Returns null for any body that is not a JSON array, for example a JSON object or invalid
        // text. databaseSync then fails the sync.
        var locationObjects: JSONArray? = null
        try {
            locationObjects = JSONArray(body)

        } catch (e: JSONException) {
            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: getJsonArrayFromString(); ${e.message}")
            e.printStackTrace()
        }
        return locationObjects
    }

    /**
     * Get the list of Content Values to create/update the DB
     *
     * @param locationObjects array of nearby locations as JSONArray
     * @return The Content Values array filled with the JSON data, NULL otherwise
     */
    private fun contentValuesFromJson(locationObjects: JSONArray): Vector<ContentValues>? {
        // Any malformed entry or missing field discards the whole list, not just that entry. At
        // most 99 rows are kept, which matches index 98 in getFarthestDistance.
        var contentValues: Vector<ContentValues>? = null
        try {
            contentValues = Vector(locationObjects.length())
            // Use at most 99 results.
            val numberOfResultsToUse = Math.min(locationObjects.length(), 99)
            for (i in 0 until numberOfResultsToUse) {

                val locationObject = locationObjects.getJSONObject(i)
                val placeId = locationObject.getLong("id")
                val placeName = locationObject.getString("name")
                val placeLatitude = locationObject.getDouble("latitude")
                val placeLongitude = locationObject.getDouble("longitude")
                // Radius arrives in miles and is stored in meters. For example, 0.5 miles becomes
                // about 804.67.
                val placeRadius = UnitConverter.milesToMeters(locationObject.getDouble("radius")).toFloat()

                contentValues.add(ContentValues().apply {
                    put("place_id", placeId)
                    put("place_name", placeName)
                    put("coord_lat", placeLatitude)
                    put("coord_long", placeLongitude)
                    put("place_radius", placeRadius)
                    put("at_location", 0) // Not in a place by default.
                })
            }
        } catch (e: JSONException) {
            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: contentValuesFromJson(); ${e.message}")
            e.printStackTrace()
            contentValues = null
        }
        return contentValues
    }

    /**
     * Deletes the old Places database and fills it with the new results.
     *
     * @param context The context. Used to get the content resolver.
     * @param locations The array of new Content Values as JSON data
     */
    private fun replacePlaces(context: Context, locations: Vector<ContentValues>) {
        // Replace the place database with the new place list
        context.contentResolver.delete(PlacesContract.Places.CONTENT_URI, null, null)
        // The table is cleared even for an empty list, so an empty response leaves no places.
        // bulkInsert is skipped when there are zero rows.
        val placesArray = locations.toTypedArray()
        if (!locations.isEmpty()) {
            context.contentResolver.bulkInsert(PlacesContract.Places.CONTENT_URI, placesArray)
        }
    }

    /**
     * Creates and executes the API call to get the Place list.
     *
     * @return A json formatted string
     */
    private fun getPlacesFromHost(context: Context, location: Location): String? {
        // Requests a 100-mile radius (the API takes metres) and limit 100 around the location.
        // contentValuesFromJson keeps only the first 99.
        val apiUrl = Uri.parse("https://api.rewards.example/").buildUpon()
                .appendPath("places")
                .appendPath("nearby")

                .appendQueryParameter("latitude", location.latitude.toString())
                .appendQueryParameter("longitude", location.longitude.toString())
                .appendQueryParameter("retailerId", context.retailerValue)
                .appendQueryParameter("radius", UnitConverter.milesToMeters(100.0).toString())
                .appendQueryParameter("limit", 100.toString())
                .build()

        // A Left becomes null, which databaseSync turns into a generic exception. The Left's
        // contents are not passed on.
        return when (val either = fetchText(apiUrl)) {
            is Either.Left -> {
                null
            }
            is Either.Right -> either.value
        }
    }

    /**
     * Gets the distance within this set of locations.
     */
    private fun getFarthestDistance(locationObjects: JSONArray): Float? {
        // With 99 or fewer places, the full 100-mile request radius is used. With more, the
        // distance of the 99th place, the last one stored, is used, so the region ends near the
        // farthest stored place. "distance" is read in miles.
        try {
            return if (locationObjects.length() <= 99) {
                UnitConverter.milesToMeters(100.0).toFloat()
            } else {
                // get the distance to the furthest location in the set
                val lastObject = locationObjects.getJSONObject(98)
                UnitConverter.milesToMeters(lastObject.getDouble("distance")).toFloat()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }
}
