/*
 * Runs as a JobDispatcher job that decides whether to register geofences or to ask for a database
 * sync. Work starts only when the job tag names a JobAction, and its Rx subscription is kept in
 * GeofencingJobTags.disposables, which lets onStopJob dispose it. startGeofencing first schedules
 * recurring database syncs. Unless geofencing is blocked, it then requires three things: places
 * status OK, a last database sync at most 48 hours old, and a fresh, non-mocked location well
 * inside the master geofence. Passing all of them leads to GeofenceRegistrar; any failed check
 * leads to a one-off database sync.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.content.ContentValues
import android.location.Location
import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Maybe
import io.reactivex.Single
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Trigger
import com.evrovia.allpointsrewards.core.geofence.data.GeofenceContract.Places
import com.evrovia.allpointsrewards.core.geofence.prefs.loadGeofence
import com.evrovia.allpointsrewards.core.lifecycle.getFreshLocation
import com.evrovia.allpointsrewards.rx.nullable.unitIf
import com.evrovia.allpointsrewards.view.getGeofenceBlockReason
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R
import java.util.concurrent.TimeUnit

class GeofencingJobService : JobService() {

    /**
     * Returns true (work continues in the background) whenever the tag parses to a JobAction, and
     * false for unknown tags. The success and error callbacks each remove the map entry before
     * calling jobFinished. If the action is already in the map, getOrPut returns the existing
     * subscription without starting new work.
     */
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        Log.d(GeofencingJobTags.tag, "Geo: onStartJob(); ${jobParameters.tag}")
        val action = jobParameters.tag.let(GeofencingJobTags::jobActionFor)
        return action?.let { jobAction ->
            GeofencingJobTags.disposables.getOrPut(jobAction) {
                startGeofencing()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Unit> {
                            Log.d(GeofencingJobTags.tag, "Geo: onStartJob(); finished successfully $jobAction")
                            GeofencingJobTags.disposables.remove(jobAction)
                            jobFinished(jobParameters, false)
                        }, Consumer<Throwable> { error ->
                            Log.d(GeofencingJobTags.tag, "Geo: onStartJob(); $error")
                            GeofencingJobTags.disposables.remove(jobAction)
                            // Passing false asks for no reschedule, so an error ends this run
                            // without a retry; the error is still logged afterwards.
                            jobFinished(jobParameters, false)
                            logThrowable(error)
                        })
            }
        } != null
    }

    /**
     * Disposes and forgets the running subscription for the tag's action. It returns true (asking
     * for a reschedule) only when one was found, and false for an unknown tag or when no work is
     * running.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        Log.d(GeofencingJobTags.tag, "Geo: onStopJob(); ${jobParameters.tag}")
        val action = jobParameters.tag.let(GeofencingJobTags::jobActionFor)
        return action?.let { jobAction ->
            GeofencingJobTags.disposables[jobAction]?.also { disposable ->
                GeofencingJobTags.disposables.remove(jobAction)
                disposable.dispose()
            }
        } != null
    }

    /**
     * @return a single that emits once geofencing was turned on or a database sync was requested
     */
    private fun startGeofencing(): Single<Unit> = Single.just(Unit)
            .doOnSuccess(Consumer<Unit> { DatabaseSyncJobService.scheduleRecurringSync() })
            .flatMap(Function<Unit, Single<Unit>> flatMap@{
                // When a block reason exists, every place row is set to at_location false and the
                // chain completes at once, skipping the location checks and registration. The
                // recurring sync above has already been scheduled by then.
                getGeofenceBlockReason()
                        ?.also {
                            Log.d(GeofencingJobTags.tag, "Geo: startGeofencing(); Could not start geofencing: $it")

                            contentResolver.update(Places.CONTENT_URI, ContentValues().apply { put("at_location", false) }, null, null)
                        }
                        ?.let { return@flatMap Single.just(Unit) }
                (unitIf(placesStatus == PlacesStatus.OK)
                        ?.let {
                            val sharedPrefs = AllPointRewardsApplication.instance.defaultSharedPreferences
                            val oldTimestamp = sharedPrefs.getLong("GeofenceDatabaseSyncedTime", 0)
                            val currentTimestamp = System.currentTimeMillis()
                            // A missing GeofenceDatabaseSyncedTime defaults to 0, which makes the
                            // age huge and fails the check. Example: a sync 49 hours ago gives 49
                            // > 48, so the result is false and a one-off sync follows. A sync 48 h
                            // 59 min ago truncates to 48 and passes.
                            unitIf(TimeUnit.MILLISECONDS.toHours(currentTimestamp - oldTimestamp) <= 48)
                                    ?.let {
                                        Log.d(GeofencingJobTags.tag, "Geo: startGeofencing(); database is not stale")
                                        // An empty Maybe becomes true through toSingle(true) and
                                        // so counts as inside. A mocked location or a missing
                                        // stored geofence yields false, which counts as outside.
                                        getFreshLocation(this)
                                                .flatMap(Function<Location, Maybe<Boolean>> { location ->
                                                    Log.d(GeofencingJobTags.tag, "Geo: startGeofencing(); got location")
                                                    // Example: with a master radius of 1000 m, a device
                                                    // 600 m from the centre gives 600 < 650, so it is
                                                    // inside. At 700 m it counts as outside even though
                                                    // it is within the circle.
                                                    unitIf(!location.isFromMockProvider)
                                                            ?.let { loadGeofence() }
                                                            ?.let { geofence ->
                                                                FloatArray(1)
                                                                        .also { results ->
                                                                            Location.distanceBetween(
                                                                                    location.latitude, location.longitude,
                                                                                    geofence.latitude, geofence.longitude,
                                                                                    results)
                                                                        }
                                                                        // inside only when more than 350 m within the master geofence radius
                                                                        .let { result ->
                                                                            result[0] < geofence.radius - 350f
                                                                        }
                                                                        .let { Maybe.just(it) }
                                                            }
                                                            ?: Maybe.just(false)
                                                })
                                                .toSingle(true)
                                    }
                                    ?: Single.just(false)
                        }
                        ?: Single.just(false))
                        .doOnSuccess(Consumer<Boolean> { insideMasterGeofence ->
                            when {
                                insideMasterGeofence -> {
                                    Log.d(GeofencingJobTags.tag, "Geo: startGeofencing(); location inside master geofence")
                                    // Registration runs synchronously inside this chain and waits
                                    // on the registrar's lock.
                                    GeofenceRegistrar.registrationAction(this@GeofencingJobService)
                                }
                                else -> {
                                    Log.d(GeofencingJobTags.tag, "Geo: startGeofencing(); location outside master geofence")
                                    // Every other outcome takes this branch, including places not
                                    // OK, a stale or never-synced database, and a mocked location.
                                    DatabaseSyncJobService.scheduleOneOffSync()
                                }
                            }
                        })
                        .map(Function<Boolean, Unit> { Unit })
            })

    /**
     * Reads the stored status name, defaulting to UNKNOWN when absent. valueOf needs the stored
     * string to match a PlacesStatus constant exactly.
     */
    private val placesStatus: PlacesStatus
        get() = AllPointRewardsApplication.instance
                .defaultSharedPreferences
                .getString(getString(R.string.pref_places_status_key), PlacesStatus.UNKNOWN.name)
                .let(PlacesStatus::valueOf)

    companion object {

        // Schedules the Start job with a zero-second execution window, so it should run right
        // away. setReplaceCurrent means repeated calls replace the pending job instead of stacking
        // jobs.
        fun scheduleStartGeofencing() {
            Log.d(GeofencingJobTags.tag, "Geo: scheduleStartGeofencing()")
            val dispatcher = AllPointRewardsApplication.instance.firebaseJobDispatcher
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(GeofencingJobService::class.java)
                    .setTag(JobAction.Start.name)
                    .setTrigger(Trigger.executionWindow(TimeUnit.MINUTES.toSeconds(0).toInt(), TimeUnit.MINUTES.toSeconds(0).toInt()))
                    .setReplaceCurrent(true)
                    .build())
        }

        // start and reregisterGeofences do nothing beyond scheduleStartGeofencing.
        fun start() = scheduleStartGeofencing()

        fun restartIfNeeded() {
            // Schedules only when getGeofenceBlockReason returns null, meaning nothing currently
            // blocks geofencing.
            if (AllPointRewardsApplication.instance.getGeofenceBlockReason() == null) scheduleStartGeofencing()
        }

        fun reregisterGeofences() = scheduleStartGeofencing()
    }
}
