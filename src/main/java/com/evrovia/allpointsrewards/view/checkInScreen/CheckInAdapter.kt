/*
 * Shows a check-in list that mixes section headers and places in a RecyclerView, and reports taps
 * on a place through the clicks subject. getItemViewType maps each row's class to a view type.
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder casts the holder and
 * row back by the same type to fill the views.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

import io.reactivex.subjects.PublishSubject

class CheckInAdapter(
  private val rows: List<CheckInRow>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  companion object

  /**
   * Emits the bound PlaceItem each time its row is tapped. As a PublishSubject it delivers only to
   * observers that are already subscribed when the tap happens.
   */
  val clicks: PublishSubject<PlaceItem> = PublishSubject.create()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      0 -> LayoutInflater.from(parent.context)
          .inflate(R.layout.check_in_header, parent, false)
          .run(::HeaderViewHolder)
      1 -> LayoutInflater.from(parent.context)
          .inflate(R.layout.check_in_place_item, parent, false)
          .run(::PlaceItemViewHolder)
      else -> null!!
    }

  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val row = rows[position]

    // The casts rely on the row at this position being the class that getItemViewType reported for
    // it.
    return when (holder.itemViewType) {
      0 -> (holder as HeaderViewHolder).bindHeader(row as Header)
      1 -> (holder as PlaceItemViewHolder).bindPlaceItem(row as PlaceItem)
      else -> Unit
    }
  }

  private fun HeaderViewHolder.bindHeader(header: Header) {
    headerText.text = header.text
  }

  private fun PlaceItemViewHolder.bindPlaceItem(item: PlaceItem) {
    placeName.text = item.name
    placeAddress.text = item.address
    placeDistance.text = item.distance
    fuelText.text = item.fuelText

    // Both images load asynchronously. Picasso replaces any earlier request for the same
    // ImageView, so a recycled holder does not end up showing the previous row's image.
    Picasso.get().load(item.imageUrl.nullIfBlank()).into(placeImage)
    Picasso.get().load(item.fuelImageUrl.nullIfBlank()).into(fuelImage)

    // The listener is replaced on every bind, so a recycled row emits the item it currently shows.
    placeRoot.setOnClickListener {
      clicks.onNext(item)
    }
  }

  override fun getItemCount(): Int {
    return rows.size
  }

  override fun getItemViewType(position: Int): Int {
    // Header gives 0 and PlaceItem gives 1; any other CheckInRow subclass gets -1.
    return when (rows[position]) {
      is Header -> 0
      is PlaceItem -> 1
      else -> -1
    }
  }

  private class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val headerText: TextView = v.findViewById(R.id.header)
  }

  private class PlaceItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val placeName: TextView = v.findViewById(R.id.placeName)
    val placeAddress: TextView = v.findViewById(R.id.placeAddress)
    val placeDistance: TextView = v.findViewById(R.id.placeDistance)
    val placeImage: ImageView = v.findViewById(R.id.placeImage)
    val fuelImage: ImageView = v.findViewById(R.id.fuelImage)
    val fuelText: TextView = v.findViewById(R.id.fuelText)
    val placeRoot: View = v.findViewById(R.id.place)
  }
}
