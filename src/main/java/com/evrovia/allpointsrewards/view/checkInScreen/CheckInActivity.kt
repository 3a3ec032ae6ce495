/*
 * Finds places near the user and lets them check in at one. In onCreate, a single Rx chain checks
 * location requirements, gets a location and fetches nearby places with connectivity retry. It
 * then lists the places under a header and waits for the first tapped place that passes a
 * store-radius check and a check-in, shown in a progress dialog. That one response is shown and
 * then the screen closes. User cancellation closes the screen, an ERR-001 DialogException shows an
 * inline message, and other errors go to a built error handler. The chain's subscription lives in
 * a CompositeDisposable cleared in onDestroy, and permission and settings results are forwarded to
 * the location helpers.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.checkLocationRequirements
import com.evrovia.allpointsrewards.core.lifecycle.getLocation
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.CheckInService
import com.evrovia.allpointsrewards.model.PlacesNearByBody
import com.evrovia.allpointsrewards.model.PlacesNearByResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.maybeWithProgress
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.formatDistance
import com.evrovia.allpointsrewards.view.formatDollarAmount
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.giant.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_check_in.*
import retrofit2.Retrofit

/**
 * The mixin fields implement the provider, connectivity and menu interfaces, and each interface
 * getter simply returns its lateinit mixin.
 */
class CheckInActivity : AppCompatActivity(), ActivityDisposablesProvider, HasConnectivity, MenuHost {

    /**
     * Backs activityDisposables; reading that getter before onCreate assigns this field throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var locationMixin: ActivityDisposables
    override val activityDisposables: ActivityDisposables get() = locationMixin

    override lateinit var connectivityMixin: ConnectivityHost
    override val connectivityHost: ConnectivityHost get() = connectivityMixin

    /**
     * Taken from the application's shared network instance and used only to create checkInService.
     */
    lateinit var retrofit: Retrofit
    private lateinit var checkInService: CheckInService

    override lateinit var toolbarMixin: ToolbarMixin
    override val menu: ToolbarMixin get() = toolbarMixin

    /**
     * Holds the one subscription built in onCreate so onDestroy can dispose it.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)

        retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit
        checkInService = retrofit.create<CheckInService>(CheckInService::class.java)
        compositeDisposable = CompositeDisposable()
        toolbarMixin = ToolbarMixin(this)

        setupToolbar {
            setDisplayHomeAsUpEnabled(false)
            title = getString(R.string.check_in)
        }

        // Both mixins are created before the chain below is built, because its location and
        // connectivity helpers are called on this activity.
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)

        // checkLocationRequirements can finish empty; switchIfEmpty turns that into an error whose
        // message "User Cancelled" the error callback matches to close the screen.
        val disposable = checkLocationRequirements(this)
            .switchIfEmpty(Single.error(Exception("User Cancelled")))
            .flatMap { getLocation() }
            .flatMap { fetchPlacesNearBy(this.checkInService, it) }
            .compose(singleWithCallbacks(
                onSubscribed = { loadingPlaces.visibility = View.VISIBLE },
                onFinish = { loadingPlaces.visibility = View.GONE }
            ))
            .flatMap {
                // The list is set up here, once per subscription, only after places arrive, so a
                // failed fetch leaves it empty.
                places.setHasFixedSize(true)
                places.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
                // Rows are one header followed by one PlaceItem per non-null place. If Places is
                // null, orEmpty leaves just the header. For example, a Distance of 1.2 becomes
                // "1.2 mi" before formatDistance, and FuelPrice goes through formatDollarAmount
                // only when non-null.
                places.adapter = CheckInAdapter(
                    listOf<CheckInRow>(
                        Header(getString(R.string.choose_check_in_location)),
                        *it.Places?.asSequence()?.filterNotNull()?.map { place ->
                            PlaceItem(
                                placeId = place.PlaceId,
                                name = place.PlaceName,
                                address = place.Address1 + ", " + place.City,
                                distance = formatDistance("${place.Distance} mi", this),
                                imageUrl = place.ImageName,
                                fuelImageUrl = place.FuelBrandIcon,
                                fuelText = place.FuelPrice?.let(::formatDollarAmount),
                                latitude = place.Latitude?.toString(),
                                longitude = place.Longitude?.toString()
                            )
                        }?.toList()?.toTypedArray().orEmpty()
                    )
                )

                (places.adapter as CheckInAdapter).clicks     // Observable of clicked place items
                    .flatMap { checkInPlace ->                  // check in at the clicked place
                        requestLocation()                       // find current location and return it

                            .flatMap { currentLocation ->
                                val placeId = checkInPlace.placeId ?: ""
                                // Missing or unparsable coordinates fall back to 0.0; a latitude
                                // of "abc", for example, becomes 0.0. A null placeId is sent as
                                // "".
                                val placeLocation = LatLng(
                                    checkInPlace.latitude?.toDoubleOrNull() ?: 0.0,
                                    checkInPlace.longitude?.toDoubleOrNull() ?: 0.0
                                )
                                // ...make sure we are within the store's radius
                                checkWithinStoreRadius(checkInService, placeId, placeLocation, currentLocation)
                                    .flatMap {                                  // ...check in there
                                        // Check-in runs only after the radius check succeeds, and
                                        // an error from either call ends the whole chain in the
                                        // error callback. If the Maybe completes empty,
                                        // toObservable emits nothing, so take(1) keeps waiting and
                                        // the user can tap another place.
                                        checkInAtPlace(checkInService, placeId, currentLocation)
                                    }
                                    .toMaybe()
                            }

                            .compose(maybeWithProgress(getString(R.string.processing_with_ellipsis)))      // ...in a progress dialog
                            .toObservable()                                     // ...as 0 or 1 check-in responses
                    }
                    .take(1)                                // only the first check-in counts
                    .firstOrError()                         // Turn Observable into Single
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { checkInResponse ->
                    showCheckInResult(checkInResponse) {
                        // Runs as the callback passed to showCheckInResult, so the screen closes
                        // after the result is shown.
                        onBackPressed()
                    }
                },
                { throwable ->
                    if (throwable.message == "User Cancelled") {
                        // Matched by message text, so any error carrying "User Cancelled" closes
                        // the screen, not only the one from switchIfEmpty.
                        onBackPressed()
                    } else if (throwable is DialogException && throwable.code == "ERR-001") {
                        // This case keeps the screen open and shows the error's own message in
                        // place of the list.
                        noPlacesMessage.visibility = View.VISIBLE
                        noPlacesMessage.text = throwable.message
                    } else {
                        // All other errors go to the built handler, which is given onBackPressed
                        // as its callback.
                        val errorHandler = buildErrorHandler { onBackPressed() }
                        errorHandler(throwable)
                    }
                }
            )
        // Registered so that clear() in onDestroy disposes the whole chain, including the pending
        // click stream.
        compositeDisposable.add(disposable)
    }

    /**
     * Posts the location body and reapplies it through applyConnectivityRetry on connectivity
     * failure. The result is then the Single from the response's oniErrorSingle, not the raw
     * response.
     */
    private fun fetchPlacesNearBy(checkInService: CheckInService, location: Location): Single<PlacesNearByResponse> =
        checkInService
            .placesNearBy(buildPlacesNearByBody(location))
            .compose(applyConnectivityRetry())
            .flatMap { placesNearBy -> placesNearBy.oniErrorSingle }

    /**
     * Sends coordinates and accuracy as strings; a location of 40.7, -74.0 with accuracy 12.5
     * becomes "40.7", "-74.0", "12.5".
     */
    private fun buildPlacesNearByBody(location: Location) =
        PlacesNearByBody(
            location.latitude.toString(),
            location.longitude.toString(),
            location.accuracy.toString()
        )

    /**
     * Returning true makes the inflated check-in menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.checkin_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // Cancel behaves exactly like back, which also disposes nothing by itself; disposal
            // waits for onDestroy.
            R.id.action_cancel -> {
                onBackPressed()
                true
            }
            else -> false
        }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes the subscription but leaves the container usable; it runs after
        // super.onDestroy.
        compositeDisposable.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Settings dialog results are handed to the location helper along with this activity.
        handleSettingsResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are passed on the same way after the default handling.
        handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    companion object
}
