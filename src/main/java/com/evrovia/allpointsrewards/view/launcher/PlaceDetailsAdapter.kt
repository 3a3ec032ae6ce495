/*
 * Shows one place as a list row: its picture, formatted phone number, name and address, plus a
 * fuel icon and price when any fuel field is present. createViewHolder builds the inner holder,
 * which looks up its views once. bindViewHolder casts that holder back and fills it from the outer
 * row's placeDetails.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.rx.curry
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.formatPhoneNumber
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.registrationScreen.form.CountryLookup
import com.evrovia.allpointsrewards.view.whenPriceFormatted
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

class PlaceDetailsAdapter(private val activity: Activity,
                          val placeDetails: PlaceDetailsResponse) : ListRow() {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = PlaceDetailsViewHolder(view)

    /**
     * The cast only works for holders made by createViewHolder above; any other type throws
     * ClassCastException.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as PlaceDetailsViewHolder).bind()
    }

    override fun getLayoutId(): Int = R.layout.place_details_list_item

    inner class PlaceDetailsViewHolder(view: View): RecyclerView.ViewHolder(view) {

        private val dealPlacesImage = itemView.findViewById<ImageView>(R.id.imgDealPlaces)
        private val fuelIcon = itemView.findViewById<ImageView>(R.id.imgFuelIcon)
        private val fuelPriceText = itemView.findViewById<TextView>(R.id.fuelPriceText)
        private val placeName = itemView.findViewById<TextView>(R.id.txtPlacesName)
        private val placeAddress = itemView.findViewById<TextView>(R.id.txtPlacesAddress)
        private val phoneNumber = itemView.findViewById<TextView>(R.id.txtPlacePhoneNumber)

        fun bind() {
            Picasso.get()
                .load(placeDetails.imageName.nullIfBlank())
                .into(dealPlacesImage)

            // The text stays null when the phone or country is missing, or when the ISO code
            // matches no country. Otherwise formatPhoneNumber is curried with the country and then
            // applied to the phone.
            phoneNumber.text = placeDetails.phone?.let { phone ->
                placeDetails.country?.let {
                    CountryLookup.findByIsoCode(it)?.let((::formatPhoneNumber).curry())?.invoke(phone)
                }
            }

            placeName.text = placeDetails.placeName

            // A separator is added only after existing text. With address1 "12 Main St", city
            // "Springfield" and state "IL" this gives "12 Main St,\nSpringfield, IL"; with no
            // address1 it gives "Springfield, IL".
            val stringBuffer = StringBuffer()
            if(placeDetails.address1 != null) {
                stringBuffer.append(placeDetails.address1)
            }
            if(placeDetails.city != null){
                if(stringBuffer.isNotEmpty()) stringBuffer.append(",\n")
                stringBuffer.append(placeDetails.city)
            }
            if(placeDetails.state != null) {
                if(stringBuffer.isNotEmpty()) stringBuffer.append(", ")
                stringBuffer.append(placeDetails.state)
            }

            placeAddress.text = stringBuffer

            // Fuel details are shown only when at least one fuel field is present
            if(!placeDetails.fuelBrandIcon.isNullOrBlank() || !placeDetails.fuelType.isNullOrBlank() || !placeDetails.fuelPrice.isNullOrBlank()) {

                if(!placeDetails.fuelBrandIcon.isNullOrBlank()) {

                    Picasso.get()
                        .load(placeDetails.fuelBrandIcon.nullIfBlank())
                        .into(fuelIcon)
                }

                // The first callback receives the formatted price; the second is empty, so nothing
                // happens in that case.
                placeDetails.fuelPrice.whenPriceFormatted({
                    fuelPriceText.text = it
                    // The default drawable is used only for a blank, non-null icon string, because
                    // isBlank() on null yields null, not true.
                    if(placeDetails.fuelBrandIcon?.isBlank() == true) {
                        fuelIcon.setImageResource(R.drawable.ic_default_list_fuel)
                    }
                }, {})
            }

        }
    }

}
