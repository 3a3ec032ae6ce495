package com.evrovia.allpointsrewards.core.mixpanel

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logThrowable
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Update reverse geocoding info to Mixpanel in a background worker
 */
class MixpanelUpdateLocationWorker(private val context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    override fun doWork(): Result {
        val latitude = getInputData().getDouble(latitudeKey, 0.0)
        val longitude = getInputData().getDouble(longitudeKey, 0.0)
        val time = getInputData().getLong(timeKey, 0L)
        // Zero counts as missing for all three values, so a coordinate of exactly 0.0 is rejected
        // too. This fails the work without a retry.
        if (latitude == 0.0 || longitude == 0.0 || time == 0L) return Result.failure()

        val application = AllPointRewardsApplication.instance

        // Locale.US asks for address fields in US-English form before the adminArea lookup.
        val geocoder = Geocoder(application, Locale.US)
        try {
            // Get the current location from the input parameter list
            // Create a list to contain the result address
            val addresses: List<Address>

            // Try to get the location from the given latitude & longitude
            addresses = geocoder.getFromLocation(latitude, longitude, 1)

            // Hopefully some address is present in our variable
            val address = addresses.firstOrNull()
            if (address != null) {
                // Get country code
                SessionPreferences.setCountryCode(address.countryCode)
                // Save time used to determine country code for zip code
                SessionPreferences.setCountryCodeRetrievalTime(time)

                // Instantiate Mixpanel
                val mixpanel = MixpanelProvider.getMixpanel(application)

                // Get state name
                val stateFullName = stateAbbreviations[address.adminArea] ?: address.adminArea
                // Set the properties to track from location
                mixpanel.registerSuperPropertiesMap(mapOf(
                    EventProperties.gpsZipcode to address.postalCode,
                    EventProperties.gpsCity to address.locality,
                    EventProperties.gpsState to stateFullName,
                    EventProperties.gpsCountry to address.countryName))

                // Set location into People profile if logged in & reached throttle
                if (SessionPreferences.isLoggedIn() && isPeopleDataSynced() && isGeocodingDue()) {
                    // The people gate is checked again here because the login and throttle state
                    // read at enqueue time may have changed before the worker runs.
                    val mixPeople = MixpanelProvider.getMixpanel(application).people
                    // Get state name
                    val stateFullNamePerson = stateAbbreviations[address.adminArea] ?: address.adminArea
                    // Set the properties to track from location
                    mixPeople.setMap(mapOf(
                        PeopleProperties.gpsZipcode to address.postalCode,
                        PeopleProperties.gpsCity to address.locality,
                        PeopleProperties.gpsState to stateFullNamePerson,
                        PeopleProperties.gpsCountry to address.countryName))
                    saveGeocodingTime(System.currentTimeMillis())
                }
            }
            // Runs even when no address came back, so the scheduling throttle restarts. Only a thrown error
            // skips it.
            saveSuperSyncTime(System.currentTimeMillis())
        } catch (t: Throwable) {
            // Any Throwable, including a geocoder failure, ends here before the timestamps are saved. Neither
            // timestamp is updated, so the next enqueue check still sees the sync as due.
            t.logThrowable()
            return Result.failure()
        }

        return Result.success()
    }

    /**
     * Throttle for sync'ing geocoding information to MixPanel People object and MP Events properties
     * to every 6 hours.
     */
    companion object Companion {

        /** Enqueue Mixpanel worker to process update on background thread */
        fun enqueueLocationSync(location: Location) {
            // && binds tighter than ||, so this means superSyncDue OR (logged in AND people synced
            // AND geocoding due). The 5-minute check alone is enough to schedule work, even when
            // logged out.
            if (isSuperSyncDue() || SessionPreferences.isLoggedIn() && isPeopleDataSynced() && isGeocodingDue()) {
                // Pass the location to the worker as input data
                val input: Data = workDataOf(
                    latitudeKey to location.latitude,
                    longitudeKey to location.longitude,
                    timeKey to location.time)

                // Enqueue the worker
                val downloadWorker: WorkRequest = OneTimeWorkRequest.Builder(MixpanelUpdateLocationWorker::class.java)
                    .setInputData(input)
                    .addTag("Mixpanel")
                    .build()
                WorkManager.getInstance().enqueue(downloadWorker)
            }
        }

        /** Store timestamp of last time this location was synced to Mixpanel's People object */
        fun recordSync(currentTimeMillis: Long = System.currentTimeMillis()) {
            // Both throttles share one timestamp. commit() writes synchronously, so the next
            // isGeocodingDue or isSuperSyncDue call reads the new value.
            saveGeocodingTime(currentTimeMillis)
            saveSuperSyncTime(currentTimeMillis)
        }

        /** Tracks last time location info was synced to Mixpanel People object */
        @SuppressLint("ApplySharedPref")
        private fun saveGeocodingTime(currentTimeMillis: Long) = AllPointRewardsApplication.instance
            .defaultSharedPreferences.edit().putLong("ReverseGeocodingSynced", currentTimeMillis).commit()

        /**
         * Determine if it's been longer than minimum time between Mixpanel person data syncs.
         */
        private fun isGeocodingDue(): Boolean {
            val savedTime = AllPointRewardsApplication.instance.defaultSharedPreferences
                .getLong("ReverseGeocodingSynced", 0L)

            // 6 hours is 21,600,000 ms. With no saved time the default of 0 makes the sync due at
            // once.
            return System.currentTimeMillis().minus(savedTime) > TimeUnit.HOURS.toMillis(6)
        }

        /** Tracks each time location info was scheduled */
        @SuppressLint("ApplySharedPref")
        private fun saveSuperSyncTime(currentTimeMillis: Long) = AllPointRewardsApplication.instance
            .defaultSharedPreferences.edit().putLong("ReverseGeocodingSyncedSuper", currentTimeMillis).commit()

        /**
         * Determine if it's been longer than minimum time between schedulings.
         */
        private fun isSuperSyncDue(): Boolean {
            val savedTime = AllPointRewardsApplication.instance.defaultSharedPreferences
                .getLong("ReverseGeocodingSyncedSuper", 0L)

            // 5 minutes is 300,000 ms. As above, a missing value (0) counts as due.
            return System.currentTimeMillis().minus(savedTime) > TimeUnit.MINUTES.toMillis(5)
        }

        /**
         * These keys must match between the input built in enqueueLocationSync and the reads in
         * doWork.
         */
        private const val latitudeKey = "latitudeKey"
        private const val longitudeKey = "longitudeKey"
        private const val timeKey = "timeKey"
    }

}
