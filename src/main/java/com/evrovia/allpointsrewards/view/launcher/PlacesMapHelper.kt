/*
 * Draws place markers on a GoogleMap, may turn on the my-location layer, and positions the camera.
 * addPlaceMarkers tags each marker with its PlaceDetailsResponse so that click handlers can
 * recover it. When the intent asks for it, addPlaceMarkers adds the enableMyLocationWhenGranted
 * subscription to the caller's CompositeDisposable. It then moves the camera to the first place or
 * to the request location.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.activity
import com.evrovia.allpointsrewards.core.lifecycle.hasLocationRequirementsMet
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object PlacesMapHelper {

    /**
     * A successful requirement check is not enough on its own. Fine location permission is checked
     * again before enabling the layer, because setting isMyLocationEnabled without it throws a
     * SecurityException. The empty callback drops errors, and the returned Disposable lets the
     * caller cancel a pending check.
     */
    @JvmStatic
    fun enableMyLocationWhenGranted(activityDisposablesProvider: HasLocationMixin,
                                    googleMap: GoogleMap): Disposable =
            activityDisposablesProvider.hasLocationRequirementsMet().subscribe(
                    { /* OnSuccess */
                        if (ActivityCompat.checkSelfPermission(activityDisposablesProvider.activity,
                                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                            googleMap.isMyLocationEnabled = true
                        }
                    },
                    {}
            )

    @JvmStatic
    fun addPlaceMarkers(activityDisposablesProvider: HasLocationMixin,
                        compositeDisposable: CompositeDisposable,
                        googleMap: GoogleMap,
                        placeDetailsList: List<PlaceDetailsResponse>,
                        requestLocation: Location?) {
        // A missing or unparseable coordinate falls back to 0.0, so a place with latitude "45.5"
        // and longitude "abc" is drawn at 45.5, 0.0.
        placeDetailsList.forEach { details -> // Loop through detail data to add markers
            googleMap.addMarker(
                    MarkerOptions().position(
                            LatLng(details.latitude?.toDoubleOrNull() ?: 0.0,
                                    details.longitude?.toDoubleOrNull() ?: 0.0))
                            .title(details.placeName).snippet(details.address1)
            ).tag = details // Set tag data to later get details data onInfoWindowClick
        }
        // The my-location layer is requested only when the activity intent sets show_gps_location,
        // and it defaults to off.
        if (activityDisposablesProvider.activity.intent.getBooleanExtra("show_gps_location", false)) {
            compositeDisposable.add(
                    enableMyLocationWhenGranted(activityDisposablesProvider, googleMap))
        }
        // For example, an empty list with a request location of 52.1, 4.3 targets that point, and
        // with both absent the camera is left where it is.
        val zoomToLatLng: LatLng? =
                placeDetailsList.firstOrNull()?.let { details -> // First place of list
                    LatLng(details.latitude?.toDoubleOrNull() ?: 0.0,
                            details.longitude?.toDoubleOrNull() ?: 0.0)
                } ?: requestLocation?.let { location -> // Otherwise the given location
                    LatLng(location.latitude, location.longitude)
                }
        // moveCamera jumps straight to zoom level 10 without animation.
        zoomToLatLng?.let { latLng: LatLng ->
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10.0f))
        }
    }
}
