/*
 * Gates location access behind three checks run in order: Play Services availability, the
 * fine-location permission (after a rationale dialog when Android asks for one) and high-accuracy
 * location settings. Only after all three does it fetch a location. The rationale, permission and
 * settings steps park their emitters in shared lists on activityDisposables. The first waiting
 * subscriber opens the dialog or system request, and later ones only join the list. The host
 * Activity's result callbacks are expected to reach handleSettingsResult and
 * handlePermissionResult, which resolve every parked emitter and clear the list.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.evrovia.allpointsrewards.core.geofence.services.GeofencingJobService
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull as orNull
import com.evrovia.giant.BuildConfig
import com.evrovia.giant.R
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

// Request code shared by the Play Services dialog, the permission request and the settings resolution.
private const val REQUEST_CHECK_SETTINGS_AND_PLAY_SERVICES = 1232

/**
 * Emitters waiting for the settings resolution, filled by checkLocationSettings and drained by
 * handleSettingsResult.
 */
private fun ActivityDisposablesProvider.getSettingsCallbacks() = activityDisposables.settingsCallbacks

/**
 * Emitters waiting for the permission result, filled by requestLocationPermission and drained by
 * handlePermissionResult.
 */
private fun ActivityDisposablesProvider.getPermissionCallbacks() = activityDisposables.permissionCallbacks

fun ActivityDisposablesProvider.getSettingsDialog() = activityDisposables.activity

fun ActivityDisposablesProvider.getPermissionDialog() = activityDisposables.activity

val ActivityDisposablesProvider.activity get() = activityDisposables.activity

/**
 * Emitters waiting on the rationale dialog; its buttons drain this list.
 */
private fun ActivityDisposablesProvider.getRationaleCallbacks() = activityDisposables.rationaleCallbacks

/**
 * The Play Services error dialog uses the same request code, so its result also lands here.
 * RESULT_OK succeeds every parked settings emitter, and any other code completes them empty.
 * Clearing afterwards lets the next caller start a new resolution.
 */
fun ActivityDisposablesProvider.handleSettingsResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQUEST_CHECK_SETTINGS_AND_PLAY_SERVICES) {
        when (resultCode) {
            Activity.RESULT_OK -> getSettingsCallbacks().forEach { it.onSuccess(Unit) }
            else -> getSettingsCallbacks().forEach { it.onComplete() }
        }
        getSettingsCallbacks().clear()
    }
}

/**
 * Granted only when every entry is PERMISSION_GRANTED. For example, [GRANTED] succeeds the parked
 * emitters and starts GeofencingJobService, while [DENIED] completes them empty. Clearing matters
 * because a non-empty list stops a later call from issuing a new request.
 */
fun ActivityDisposablesProvider.handlePermissionResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
    if (requestCode == REQUEST_CHECK_SETTINGS_AND_PLAY_SERVICES) {
        // An empty grantResults array means the request was interrupted, so it counts as denied.
        val permissionsGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when {
            permissionsGranted -> {
                getPermissionCallbacks().forEach { it.onSuccess(Unit) }
                GeofencingJobService.start()
            }
            else -> getPermissionCallbacks().forEach { it.onComplete() }
        }
        getPermissionCallbacks().clear()
    }
}

/**
 * flatMap runs the steps strictly in sequence, so settings are checked only after the permission
 * is granted. Any step completing empty ends the chain empty. A settings failure that is not a
 * ResolvableApiException surfaces as an error.
 */
fun ActivityDisposablesProvider.checkLocationRequirements(): Maybe<Unit> {
    return checkPlayServices(getPermissionDialog())
            .flatMap { requestLocationPermission() }
            .flatMap { checkLocationSettings() }
}

/**
 * Emits the location, or fails with LocationUnavailableException when no fix passes
 * getFreshLocation's checks; completes empty if a requirement was declined.
 */
fun ActivityDisposablesProvider.requestLocation(accuracy: Float? = null, timeoutSeconds: Long? = null): Maybe<Location> {
    return checkLocationRequirements()
            .flatMap { getLocation(getPermissionDialog(), accuracy, timeoutSeconds).toMaybe() }
}

/**
 * Like requestLocation, except that a missing fix becomes Option.none instead of an error.
 */
fun ActivityDisposablesProvider.requestLocationOption(accuracy: Float? = null, timeoutSeconds: Long? = null): Maybe<Option<Location>> {
    return checkLocationRequirements()
            .flatMap {
                getFreshLocation(getPermissionDialog(), accuracy, timeoutSeconds)
                        .map(LocationOptionMapper)
                        .defaultIfEmpty(Option.none)
            }
}

fun ActivityDisposablesProvider.handleLocationActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        handleSettingsResult(requestCode, resultCode, data)

fun ActivityDisposablesProvider.handleLocationPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) =
        handlePermissionResult(requestCode, permissions, grantResults)

/**
 * The JVM names differ from the extensions because an extension compiles to a static method with
 * the receiver first, which would give both the same signature.
 */
@JvmName("handleSettingsResultOf")
fun handleSettingsResult(provider: ActivityDisposablesProvider, requestCode: Int, resultCode: Int, data: Intent?) =
        provider.handleSettingsResult(requestCode, resultCode, data)

@JvmName("handlePermissionResultOf")
fun handlePermissionResult(provider: ActivityDisposablesProvider, requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) =
        provider.handlePermissionResult(requestCode, permissions, grantResults)

@JvmName("checkLocationRequirementsOf")
fun checkLocationRequirements(provider: ActivityDisposablesProvider) = provider.checkLocationRequirements()

/**
 * Returns the Maybe from checkLocationRequirements, not a Boolean: Unit when all checks pass,
 * empty when one is declined.
 */
fun ActivityDisposablesProvider.hasLocationRequirementsMet() = checkLocationRequirements()

fun ActivityDisposablesProvider.askLocationMaybe(accuracy: Float? = null, timeoutSeconds: Long? = null) =
        requestLocationOption(accuracy, timeoutSeconds)

@JvmName("askLocationMaybeOf")
fun askLocationMaybe(provider: ActivityDisposablesProvider, accuracy: Float? = null, timeoutSeconds: Long? = null) =
        provider.requestLocationOption(accuracy, timeoutSeconds)

/**
 * Uses the defaults downstream: a 120 m accuracy limit and a 6 second update window.
 */
fun ActivityDisposablesProvider.askLocationRequiredMaybe() = requestLocation()

fun ActivityDisposablesProvider.getLocation() = getLocation(getPermissionDialog())

/**
 * flatMap on Maybe.just(Unit) defers the permission check to subscription time. If the permission
 * is already granted it emits at once. Otherwise it may show the rationale first, then issues the
 * system request and waits for handlePermissionResult.
 */
private fun ActivityDisposablesProvider.requestLocationPermission(): Maybe<Unit> {
    return Maybe
            .just(Unit)
            .flatMap {
                when (ActivityCompat.checkSelfPermission(getPermissionDialog(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    true -> {
                        (if (ActivityCompat.shouldShowRequestPermissionRationale(getPermissionDialog(), ACCESS_FINE_LOCATION)) {
                            Maybe.create<Unit> {
                                // Re-checks both conditions when the emitter is created; if either
                                // no longer holds, it succeeds directly and moves on to the
                                // request.
                                when (ActivityCompat.checkSelfPermission(getPermissionDialog(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.shouldShowRequestPermissionRationale(getPermissionDialog(), ACCESS_FINE_LOCATION)) {
                                    true -> with(getPermissionDialog()) {
                                        when {
                                            // Only the first parked subscriber builds the dialog.
                                            // OK succeeds every waiter and Cancel completes them
                                            // empty. setCancelable(false) keeps the back key from
                                            // dismissing the dialog with the list unresolved.
                                            getRationaleCallbacks().isEmpty() -> {
                                                AlertDialog.Builder(this)
                                                        .setTitle(getString(R.string.location_permissions))
                                                        .setMessage(getString(R.string.default_location_permissions_rationale))
                                                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                                                            getRationaleCallbacks().forEach { it.onSuccess(Unit) }
                                                            getRationaleCallbacks().clear()
                                                        }
                                                        .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                                                            getRationaleCallbacks().forEach { it.onComplete() }
                                                            getRationaleCallbacks().clear()
                                                        }
                                                        .setCancelable(false)
                                                        .show()
                                            }
                                        }
                                        // Added after show(), but the button handlers run later on
                                        // the main thread, so this emitter is in the list before
                                        // they drain it.
                                        getRationaleCallbacks().add(it)
                                    }
                                    else -> it.onSuccess(Unit)
                                }
                            }
                        } else {
                            Maybe.just(Unit)
                        })
                                .flatMap {
                                    Maybe
                                            .create<Unit> {
                                                when {
                                                    // Only the first parked subscriber launches the
                                                    // system request; its result comes back through
                                                    // handlePermissionResult.
                                                    getPermissionCallbacks().isEmpty() -> ActivityCompat.requestPermissions(getPermissionDialog(), arrayOf(ACCESS_FINE_LOCATION), REQUEST_CHECK_SETTINGS_AND_PLAY_SERVICES)
                                                }
                                                getPermissionCallbacks().add(it)
                                            }
                                            .subscribeOn(AndroidSchedulers.mainThread())
                                }
                    }
                    else -> Maybe.just(Unit)
                }
            }
            .subscribeOn(AndroidSchedulers.mainThread())
}

/**
 * Asks the settings client whether a high-accuracy request can be met. A satisfied check maps to
 * Unit. A ResolvableApiException starts the system resolution and parks the emitter until
 * handleSettingsResult runs. Any other error is passed on.
 */
private fun ActivityDisposablesProvider.checkLocationSettings(): Maybe<Unit> {
    return Single.create<LocationSettingsResponse> {
        LocationServices
                .getSettingsClient(getPermissionDialog())
                .checkLocationSettings(LocationSettingsRequest.Builder()
                        .addLocationRequest(LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
                        .setAlwaysShow(true)
                        .build())
                .apply {
                    addOnCompleteListener(SettingsCompleteListener(this, it))
                }
    }
            .subscribeOn(AndroidSchedulers.mainThread())
            .map(UnitMapper)
            .toMaybe()
            .onErrorResumeNext(Function<Throwable, MaybeSource<out Unit>> { errorThrown ->
                when (errorThrown) {
                    is ResolvableApiException -> {
                        Maybe.create<Unit> {
                            when {
                                // Only the first parked subscriber starts the resolution, so
                                // concurrent checks share one system dialog.
                                getSettingsCallbacks().isEmpty() -> errorThrown.startResolutionForResult(getPermissionDialog(), REQUEST_CHECK_SETTINGS_AND_PLAY_SERVICES)
                            }
                            getSettingsCallbacks().add(it)
                        }.subscribeOn(AndroidSchedulers.mainThread())
                    }
                    else -> Maybe.error(errorThrown)
                }
            })
}

/**
 * Emits Unit on SUCCESS. For a user-resolvable code it shows the error dialog, whose cancel
 * completes the emitter empty. Any other code completes it empty.
 */
private fun checkPlayServices(activity: Activity): Maybe<Unit> {
    return Maybe
            .create<Unit> {
                GoogleApiAvailability.getInstance().apply {
                    val code = isGooglePlayServicesAvailable(activity)
                    when {
                        code == ConnectionResult.SUCCESS -> it.onSuccess(Unit)
                        isUserResolvableError(code) -> {
                            getErrorDialog(activity, code, REQUEST_CHECK_SETTINGS_AND_PLAY_SERVICES, DialogCancelListener(it)).show()
                        }
                        else -> it.onComplete()
                    }
                }
            }
            .subscribeOn(AndroidSchedulers.mainThread())
}

/**
 * The exception thrown inside create is delivered by RxJava as onError on this Single.
 */
private fun getLastLocationOption(context: Context): Single<Option<Location>> {
    return Single
            .create<Option<Location>> {
                if (ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    throw LocationPermissionException()
                }
                val fused = LocationServices.getFusedLocationProviderClient(context)
                fused.lastLocation.apply {
                    addOnCompleteListener(LastLocationCompleteListener(this, it))
                }
            }
            .subscribeOn(AndroidSchedulers.mainThread())
}

/**
 * Turns an empty getFreshLocation result into a LocationUnavailableException error.
 */
fun getLocation(context: Context, accuracy: Float? = null, timeoutSeconds: Long? = null): Single<Location> = getFreshLocation(context, accuracy, timeoutSeconds).switchIfEmpty(ErrorOnSubscribe)

/**
 * Prefers the cached fix when it is under two minutes old and passes the accuracy check. For
 * example, a fix 90 s old at 50 m with no limit given is used directly, while one 3 minutes old
 * falls through. Otherwise it collects live updates until the timeout, filters them and reduces to
 * the most accurate. If none pass, reduce completes empty. Whichever fix wins goes to
 * MixpanelLocationConsumer.
 */
fun getFreshLocation(context: Context, accuracy: Float? = null, timeoutSeconds: Long? = null): Maybe<Location> {
    return getLastLocationOption(context)
            .flatMapMaybe {
                when (val lastLocation = it.orNull()) {
                    null -> Maybe.empty<Location>()
                    else -> when {
                        System.currentTimeMillis() - lastLocation.time < TimeUnit.MINUTES.toMillis(2) && passesAccuracyCheck(lastLocation, accuracy) -> Maybe.just(lastLocation)
                        else -> Maybe.empty<Location>()
                    }
                }
            }
            // Collect updates until the timeout and keep the most accurate one
            .switchIfEmpty(Observable.create(LocationUpdates)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .takeUntil(Observable
                            .just(Unit)
                            .delay(timeoutSeconds ?: 6L, TimeUnit.SECONDS))
                    .filter { passesAccuracyCheck(it, accuracy) }
                    .reduce(MoreAccurateSelector))
            .doOnSuccess(MixpanelLocationConsumer)
}

/**
 * Accuracy is the location's radius in meters and must not exceed the limit, 120 by default: 80
 * passes, 150 fails.
 */
private fun passesAccuracyCheck(location: Location, accuracy: Float?): Boolean {
    // Mock locations are rejected in release builds only
    return !(BuildConfig.BUILD_TYPE == "release" && location.isFromMockProvider) && location.accuracy <= (accuracy ?: 120f)
}
