/*
 * Runs a place check-in when the check-in button is tapped: the user must be logged in and supply
 * a location, that location must pass the store-radius check against the place coordinates, and
 * only then is the check-in sent. A progress indicator covers the whole chain, and results are
 * handled on the main thread.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.location.Location
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull as orNull
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.checkInScreen.checkInAtPlace
import com.evrovia.allpointsrewards.view.checkInScreen.checkWithinStoreRadius
import com.evrovia.allpointsrewards.view.checkInScreen.showCheckInResult
import com.evrovia.allpointsrewards.view.connectivity.maybeWithProgress
import com.evrovia.giant.R
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers

class CheckInClickListener(
        private val latLng: LatLng,
        private val screen: PlacesDetailScreen,
        private val response: PlaceDetailsResponse
) : View.OnClickListener {

    /**
     * When the login result holds no value the chain becomes an empty Maybe, so nothing is checked
     * in and neither handler runs; a missing placeId is sent as an empty string.
     */
    override fun onClick(view: View) {
        // Login, then location, then radius check followed by the check-in itself
        screen.requestLogin().flatMapMaybe { path ->
            path.orNull()?.let { screen.requestLocation() } ?: Maybe.empty()
        }.flatMap { location: Location ->
            screen.checkWithinStoreRadius(screen.checkInService, response.placeId ?: "", LatLng(latLng.latitude, latLng.longitude), location)
                    .flatMap { screen.checkInAtPlace(screen.checkInService, response.placeId ?: "", location) }
                    .toMaybe()
        }.compose(screen.maybeWithProgress(screen.getString(R.string.processing_with_ellipsis)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    screen.btnCheckin.isEnabled = false
                    screen.showCheckInResult(data, NoOpAction)
                }) { e ->
                    val option = Option.of(e)
                    // Unlike a failed detail load, this handler has no onDismiss, so the screen
                    // stays open after a check-in error.
                    val handler = screen.buildErrorHandler()
                    option.orNull()?.let(handler) ?: Option.none()
                }
    }
}
