package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.giant.R

/**
 * Locations Map
 */
class PlacesMapItem(
    private val activity: Activity,
    val latLng: LatLng,
    val zoom: Float,
    val markerOptions: List<MarkerOptions>,
    val onClick: () -> Unit
) : ListRow() {
    override fun getLayoutId(): Int =
        R.layout.map_list_item

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return MapViewHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as MapViewHolder).bindMap(this)
    }

    /**
     * RowAdapter lets the item that created a holder create every holder of its class, so the map
     * is set up from the item that is bound, not from the enclosing one.
     */
    inner class MapViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val rootView = view

        // The item layout's root view is the MapView itself
        private val mapView: MapView = view as MapView

        init {
            // Initialise the MapView
            mapView.onCreate(null)
        }

        fun bindMap(item: PlacesMapItem) {
            // The row stays hidden until the map is configured in onMapReady, so an unset map is
            // never shown.
            mapView.visibility = View.INVISIBLE
            // Set the map ready callback to receive the GoogleMap object

            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(placesMap: GoogleMap?) {
                    setupMapIfNeeded(placesMap!!, item)
                    mapView.visibility = View.VISIBLE
                }
            })
        }

        private fun setupMapIfNeeded(placesMap: GoogleMap, item: PlacesMapItem) {
            placesMap.apply {
                uiSettings.isMapToolbarEnabled = false
                uiSettings.isZoomControlsEnabled = false
                moveCamera(CameraUpdateFactory.newLatLngZoom(item.latLng, item.zoom))
                // A reused holder's map still has the markers of the item it showed before.
                clear()
                item.markerOptions.forEach { addMarker(it) }
                // A tap anywhere on the map runs the item's onClick.
                setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                    override fun onMapClick(point: LatLng) {
                        item.onClick()
                    }
                })
            }
        }
    }
}
