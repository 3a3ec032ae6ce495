/*
 * Shows nearby stores as cards, each with a name and address line, a small map with a marker, and
 * an icon on the selected store. The adapter keeps the selected index itself and exposes it
 * read-only so the hosting screen can read the final pick. Tapping a card or its map moves the
 * selection, and only the old and new rows are rebound.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.selectLocation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.NearbyStore
import com.evrovia.giant.R

class LocationAdapter(private val locations: List<NearbyStore>, pick: Int) : RecyclerView.Adapter<LocationAdapter.LocationViewHolder>() {

    /**
     * Starts at the caller's pick and is not range-checked, so a value outside 0 until
     * locations.size leaves no row showing the icon.
     */
    var selectedPosition: Int = pick
        private set

    override fun onCreateViewHolder(parent: ViewGroup, i: Int) =
            LocationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.select_location_item, parent, false))

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        val location = locations[position]
        // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout whether
        // selected or not.
        holder.selectIcon.visibility = if (position == selectedPosition) View.VISIBLE else View.INVISIBLE
        holder.title.text = holder.itemView.context.getString(R.string.string_end_line_string, location.placeName, location.placeAddress)

        // The MapView must be created before getMapAsync, and this runs on every bind; the null
        // bundle means no saved map state is restored.
        holder.map.onCreate(null)
        holder.map.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                googleMap.uiSettings.isMapToolbarEnabled = false
                googleMap.uiSettings.isZoomControlsEnabled = false
                googleMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                    override fun onMapClick(latLng: LatLng) {
                        // Uses the position captured at bind time, the same as the card click
                        // below.
                        updateSelection(position)
                    }
                })
                // The camera is centered slightly north of the marker
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude + 0.001, location.longitude), 15f))
                googleMap.addMarker(MarkerOptions().position(LatLng(location.latitude, location.longitude)))
            }
        })

        holder.locationCard.setOnClickListener { updateSelection(position) }
    }

    /**
     * Example: selection is 2 and row 5 is tapped, so rows 2 and 5 rebind and the icon moves;
     * tapping the selected row notifies that row twice.
     */
    private fun updateSelection(position: Int) {
        val old = selectedPosition
        selectedPosition = position

        notifyItemChanged(old)
        notifyItemChanged(selectedPosition)
    }

    override fun getItemCount() = locations.size

    /**
     * Views are looked up once per holder and reused on each rebind.
     */
    class LocationViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val locationCard = v.findViewById<CardView>(R.id.locationCard)
        val title = v.findViewById<TextView>(R.id.text)
        val map = v.findViewById<MapView>(R.id.map)
        val selectIcon = v.findViewById<ImageView>(R.id.select)
    }
}
