/*
 * Shows a list of places, passed in the starting intent, as markers on a Google map, and opens a
 * place's detail screen when its info balloon is tapped. onCreate reads the intent extras and asks
 * for the map asynchronously; MapReadyCallback then sets up the map, stores it in mapView, centres
 * the camera on the first place and adds one marker per place. Each marker title encodes the
 * place's list index, which the click listener parses back so openPlaceDetails can look the place
 * up in sitesArrayList. BalloonInfoAdapter draws the balloons from that same title, and
 * onBackPressed picks its route from the fromFakeActivity and detailMode extras.
 */
package com.evrovia.allpointsrewards.core.maps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.checkLocationRequirements
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.giant.R
import java.util.ArrayList

class DealsMapScreen : AppCompatActivity(), ActivityDisposablesProvider {
    /**
     * Assigned only at the end of onCreate, so any read before that throws because the property is
     * lateinit.
     */
    override lateinit var locationMixin: ActivityDisposables

    /**
     * Set only inside onMapReady, so moveCamera and anything else using it must wait for that
     * callback.
     */
    private lateinit var mapView: GoogleMap
    private lateinit var toolbar: Toolbar
    private lateinit var toolBarTitle: TextView
    /**
     * The order of this list fixes the indices written into marker titles, which clicks later
     * resolve back into it.
     */
    private lateinit var sitesArrayList: ArrayList<PlaceDetailsResponse>
    private var fromFakeActivity: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deal_map_screen)

        toolbar = findViewById(R.id.toolbar)
        toolBarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        fromFakeActivity = intent.getBooleanExtra("fromFakeActivity", false)
        // A missing extra gives an empty list, so no markers are added and the camera is left
        // where the map starts.
        sitesArrayList =
            intent.getParcelableArrayListExtra("dealArrayList") ?: arrayListOf<PlaceDetailsResponse>()

        toolBarTitle.text = intent.getStringExtra("headerValue")

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            toolbar.setNavigationIcon(R.drawable.ic_back)
        }
        // The cast throws if the layout has no SupportMapFragment under this id.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment
        mapFragment.getMapAsync(MapReadyCallback())

        locationMixin = ActivityDisposables(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands activity results to the shared lifecycle helper, which receives this activity
        // along with the request and result codes.
        handleSettingsResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission answers go to the shared helper in the same way.
        handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Centres the map on the given point at zoom level 10; mapView must already be assigned.
     */
    private fun moveCamera(latitude: Double, longitude: Double) {
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(latitude, longitude))
            .zoom(10f)
            .build()
        mapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    inner class MapReadyCallback : OnMapReadyCallback {
        override fun onMapReady(googleMap: GoogleMap) {
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            googleMap.uiSettings.setCompassEnabled(false)
            googleMap.uiSettings.setRotateGesturesEnabled(false)
            googleMap.uiSettings.setMapToolbarEnabled(false)

            // The adapter supplies the whole info window, so the default balloon frame is never
            // drawn.
            googleMap.setInfoWindowAdapter(BalloonInfoAdapter(this@DealsMapScreen))

            // On success, the my-location layer is turned on only if fine location permission is
            // actually granted. On error, the error is passed to the handler built for this
            // activity.
            checkLocationRequirements(this@DealsMapScreen)
                .subscribe({
                    if (ActivityCompat.checkSelfPermission(
                            this@DealsMapScreen,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        googleMap.setMyLocationEnabled(true)
                    }
                },
                    { error ->
                        val errorOption = Option.of(error)
                        val errorHandler = this@DealsMapScreen.buildErrorHandler()
                        errorOption.getOrNull()?.let(errorHandler) ?: Option.empty()
                    })

            // Must be stored before the camera move below, because moveCamera reads mapView.
            mapView = googleMap

            sitesArrayList.firstOrNull()?.let {
                // Missing or unparseable coordinates fall back to 0.0; for example, a latitude of
                // "abc" centres at latitude 0.0.
                val lat = it.latitude?.toDoubleOrNull() ?: 0.0
                val lng = it.longitude?.toDoubleOrNull() ?: 0.0
                moveCamera(lat, lng)
            }

            // Marker titles carry "<list index>|<place name>"
            sitesArrayList.forEachIndexed { index, place ->
                val lat = place.latitude?.toDoubleOrNull() ?: 0.0
                val lng = place.longitude?.toDoubleOrNull() ?: 0.0

                // The snippet carries address1, which the balloon shows under the name.
                mapView.addMarker(
                    MarkerOptions()
                        .position(LatLng(lat, lng))
                        .title("$index|${place.placeName}")
                        .snippet(place.address1))
            }

            // Tapping a balloon recovers the list index from the marker title and opens details
            // only for an index that exists in the list.
            googleMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker?) {
                    val title = marker?.title
                    title?.let { titleText ->
                        val separated1: Array<String> =
                            titleText.split("[|]".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray<String>()

                        separated1.getOrNull(0)?.let {
                            // A non-numeric or out-of-range index ends the click with no action.
                            it.toIntOrNull()?.let { index ->
                                sitesArrayList.getOrNull(index)
                                    ?.let {
                                        // Passes the split title and a new ArrayList holding the
                                        // same places.
                                        openPlaceDetails(separated1, ArrayList(sitesArrayList), this@DealsMapScreen)
                                    }
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onBackPressed() {
        // Defaults to -1 when the extra is absent.
        val detailMode = intent.getIntExtra("detailMode", -1)
        // With fromFakeActivity true, only detailMode 1 does anything: it starts
        // PlacesDetailScreen without finishing this screen. Any other mode leaves the back press
        // with no effect.
        if (fromFakeActivity) {
            if (detailMode == 1) {
                val intent = Intent(this, PlacesDetailScreen::class.java)
                    .putExtra("placeId", intent.getStringExtra("placeId"))
                    .putExtra("screenMode", intent.getIntExtra("screenMode", -1))
                    .putExtra("isStackCleared", true)
                startActivity(intent)
            }
        } else {
            // Otherwise the activity finishes and the default back handling also runs.
            finish()
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Opens details only when the list is non-empty, element 1 of the split title equals the
         * placeName at the index in element 0, and isOtherVendor is not true, so null passes. For
         * example, ["1", "Cafe"] opens the place at index 1 only if its name is "Cafe". A
         * non-numeric element 0 makes toInt throw.
         */
        fun openPlaceDetails(separated1: Array<String>?, sitesList: ArrayList<PlaceDetailsResponse>?, context: Context){
            if ((sitesList != null && sitesList.isNotEmpty()) && (separated1!!.getOrNull(1).orEmpty() == sitesList.get(separated1[0].toInt()).placeName)
                && (sitesList[separated1[0].toInt()].isOtherVendor != true)) {
                startPlaceDetails(Intent(context, PlacesDetailScreen::class.java), sitesList[separated1[0].toInt()],context)
            }
        }

        /**
         * Starts the given intent with the place's placeId and GooglePlaceReferenceId extras.
         */
        private fun startPlaceDetails(intent: Intent, sites: PlaceDetailsResponse, context:Context) {
            context.startActivity(intent
                .putExtra("placeId", sites.placeId)
                .putExtra("GooglePlaceReferenceId",sites.googlePlaceReferenceId))
        }
    }

    inner class BalloonInfoAdapter(context: Context) : GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once and reused for every marker, so each call overwrites the same views.
         */
        private val balloonView =  (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.balloon_overlay, null)

        /**
         * The title shows the part after the pipe, or empty if there is none. A marker with a null
         * title keeps whatever text the previous marker left.
         */
        override fun getInfoWindow(marker: Marker): View? {
            val titleTextView = balloonView.findViewById<TextView>(R.id.balloon_item_title)
            val snippetTextView = balloonView.findViewById<TextView>(R.id.balloon_item_snippet)
            snippetTextView.setTextAppearance(this@DealsMapScreen, R.style.TextAppearance_style_G)
            titleTextView.setTextAppearance(this@DealsMapScreen, R.style.TextAppearance_style_F)
            marker.title?.let {
                val list = it.split("[|]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray<String>()

                titleTextView.text = list.getOrNull(1) ?: ""
                snippetTextView.text = marker.snippet
            }
            return balloonView
        }

        /**
         * Google Maps consults this only when getInfoWindow returns null, which it does not do
         * here.
         */
        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }
}
