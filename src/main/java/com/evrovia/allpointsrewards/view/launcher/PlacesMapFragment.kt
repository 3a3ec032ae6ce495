/*
 * Shows place search results as markers on a Google map and lets the user open a place's details
 * or switch back to the list. When the map is ready in onStart, the markers come from one of two
 * sources. One is a placeDetailsList already stored in the hosting activity's intent. The other is
 * a fresh location-then-search request through PlacesSearch. Both paths hand the places to
 * PlacesMapHelper.addPlaceMarkers. A successful search writes its results back into the same
 * intent, so the next onStart redraws from there without another request. All subscriptions share
 * one CompositeDisposable, which is cleared in onStop.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull as toNullable
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.giant.R
import io.reactivex.disposables.CompositeDisposable

class PlacesMapFragment : Fragment() {

    private lateinit var mapFragment: SupportMapFragment

    private lateinit var progressBar: View
    private lateinit var errorTextView: TextView

    private var markerCache: HashMap<Any, Any>? = null
    private val disposables = CompositeDisposable()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.places_map_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast throws if the layout holds no SupportMapFragment under the map_view id, so the
        // layout and this lookup must change together.
        mapFragment = childFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment
        progressBar = view.findViewById(R.id.progress_bar)
        errorTextView = view.findViewById(R.id.error_text_view)

        setHasOptionsMenu(true) // This fragment sets up its own options menu items.
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.list_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without an AppCompatActivity host the item is reported as unhandled.
        val activity = (activity as? AppCompatActivity) ?: return false
        return when (item.itemId) {
            R.id.action_list -> {
                // putExtra changes the activity's own intent in place and returns it, so that same
                // intent is started again with show_map set to false, and any placeDetailsList and
                // location stored in it travel along.
                activity.startActivity(activity.intent.putExtra("show_map", false))
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // The callback runs once the map is ready, and it is registered on every start, so the
        // settings, the click listener and the markers are applied again each time the fragment
        // starts.
        mapFragment.getMapAsync { googleMap ->
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            googleMap.isBuildingsEnabled = true
            googleMap.setIndoorEnabled(true)
            googleMap.isTrafficEnabled = true
            googleMap.uiSettings.apply {
                isCompassEnabled = true
                isMapToolbarEnabled = false
                isMyLocationButtonEnabled = true
                isRotateGesturesEnabled = true
                isZoomControlsEnabled = false
            }
            // Marker tags hold the PlaceDetailsResponse objects that addPlaceMarkers attaches, so
            // a marker with any other tag does nothing here.
            googleMap.setOnInfoWindowClickListener { marker: Marker ->
                val placeDetails: PlaceDetailsResponse? = marker.tag as? PlaceDetailsResponse
                // isOtherVendor is nullable, and a null value fails this check, so such places do
                // not open the details screen either.
                if (placeDetails != null &&
                        placeDetails.isOtherVendor == false) { // Only our vendors open the Details screen
                    val intent: Intent =
                            Intent(requireActivity(), PlacesDetailScreen::class.java).putExtra(
                                    "placeId", placeDetails.placeId).putExtra(
                                    "GooglePlaceReferenceId",
                                    placeDetails.googlePlaceReferenceId).putExtra(
                                    "location",
                                    requireActivity().intent?.getParcelableExtra<Location>(
                                            "location"))
                    startActivity(intent)
                }
            }
            val mapRequestLocation: Location? = requireActivity().intent.getParcelableExtra(
                    "location")
            val mapPlaceDetailsList: ArrayList<PlaceDetailsResponse>? = requireActivity().intent
                    .getParcelableArrayListExtra("placeDetailsList")
            // A list in the intent means results were supplied or an earlier search succeeded, so
            // no request is made and the intent's location only serves as the camera fallback.
            if (mapPlaceDetailsList != null) { // Map Markers needed, not listed
                PlacesMapHelper.addPlaceMarkers(requireActivity() as HasLocationMixin,
                        disposables, googleMap, mapPlaceDetailsList, mapRequestLocation)
            } else { // No list, map Markers needed
                // The two lambdas given to maybeWithCallbacks show and hide the progress bar. If
                // askLocationThenSearch completes empty, neither subscribe callback runs and no
                // markers are added.
                disposables.add(
                        PlacesSearch.askLocationThenSearch(
                                requireActivity() as HasLocationMixin).compose(
                                maybeWithCallbacks({ progressBar.visibility = View.VISIBLE },
                                        { progressBar.visibility = View.GONE })).subscribe(
                                { (response, exception) ->
                                    errorTextView.visibility = View.GONE
                                    // A null places list becomes empty, and filterIsInstance below
                                    // drops nulls and any element that is not a
                                    // PlaceDetailsResponse.
                                    val places: List<Any?> = response.places ?: ArrayList()
                                    // When present, the city center becomes the camera target for
                                    // an empty result, and the provider name only labels the
                                    // Location.
                                    val location: Location? = response.cityCenter?.let { cityCenter ->
                                        Location("Places Search").apply {
                                            latitude = cityCenter.latitude
                                            longitude = cityCenter.longitude
                                        }
                                    }
                                    PlacesMapHelper.addPlaceMarkers(
                                            requireActivity() as HasLocationMixin,
                                            disposables, googleMap, places.filterIsInstance<PlaceDetailsResponse>(),
                                            location)
                                    // Markers are drawn even when the response carried a server
                                    // error. Only an error-free response is cached in the intent,
                                    // so after an error the next start searches again.
                                    if (exception == null) { // No error, so persist the place details in the intent
                                        requireActivity().intent.putParcelableArrayListExtra(
                                                "placeDetailsList", ArrayList(places) as java.util.ArrayList<out android.os.Parcelable>)
                                        requireActivity().intent.putExtra(
                                                "location", location as android.os.Parcelable?)
                                    }
                                },
                                { throwable ->
                                    val throwableOption = Option.of(throwable)
                                    // Stream errors arrive here, such as a failed request or
                                    // unparseable JSON from PlacesSearch, and they go to the
                                    // handler built for this activity.
                                    val errorHandler = buildErrorHandler(requireActivity())
                                    throwableOption.toNullable()?.let(errorHandler) ?: Option.empty()
                                }))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // clear disposes every pending subscription, cancelling a search still in flight, but it
        // leaves the container usable for the next onStart.
        disposables.clear()
    }

    fun clearMarkers() {
        markerCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearMarkers()
    }
}
