/*
 * Holds the child views of a place row, from general fields such as name and address to the fuel
 * price details. They are looked up once when the holder is created, so binding code can read them
 * as properties.
 */
package com.evrovia.allpointsrewards.view.holder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.recyclerview.widget.RecyclerView

import com.evrovia.giant.R

/**
 * Every field is nullable because findViewById returns null when the row's layout has no view with
 * that id. A row inflated without, for example, the fuel price views still builds a holder, so
 * callers must null-check before use.
 */
class PlaceViewHolder(row: View): RecyclerView.ViewHolder(row) {

    // 1.) General items
    val nameText: TextView?
    val addressText: TextView?
    private val noDataText: TextView?
    private val retryButton: Button?

    // 2.) Fuel Price Details
    val distanceText: TextView?
    val logoImage: ImageView?
    val favoriteStar: ImageView?
    val fuelIcon: ImageView?
    val fuelFlipper: ViewFlipper?
    val fuelPriceText: TextView?
    val dollarText: TextView?

    private val bottomLayout: RelativeLayout?
    val fuelPriceLayout: RelativeLayout?

    init {
        // 0.) General Items
        nameText = row.findViewById(R.id.txtPlaceName)
        addressText = row.findViewById(R.id.txtPlaceAddress)
        noDataText = row.findViewById(R.id.ptrTvNoDataText)
        retryButton = row.findViewById(R.id.try_again_button)

        // 1.) Fuel Price Details
        distanceText = row.findViewById(R.id.txtDistanceFormPlace)
        logoImage = row.findViewById(R.id.imgvPlacesLogo)
        favoriteStar = row.findViewById(R.id.imgFavoriteStar)
        fuelIcon = row.findViewById(R.id.imgFuelIcon)
        fuelFlipper = row.findViewById(R.id.fuelIconViewFlipper)
        fuelPriceText = row.findViewById(R.id.fuelPriceText)
        dollarText = row.findViewById(R.id.dollarText)

        bottomLayout = row.findViewById(R.id.bottomLayout)
        fuelPriceLayout = row.findViewById(R.id.fuelPriceLayout)
    }

}
