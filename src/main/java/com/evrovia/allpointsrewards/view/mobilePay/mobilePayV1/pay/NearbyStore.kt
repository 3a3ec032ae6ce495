/*
 * Holds one store found near the user, with its name, address, distance text, coordinates, store
 * identifiers and the user's Location. It can travel in a Parcel: writeToParcel writes the fields
 * and the Parcel constructor reads them back, with CREATOR as the entry point Android uses.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

class NearbyStore(val placeName: String,
					   val placeAddress: String,
					   val distance: String,
					   val latitude: Double,
					   val longitude: Double,
					   val storeId: String,
					   val storeCode: String,
					   val userLocation: Location) : Parcelable {
	/**
	 * Reads must match writeToParcel's order exactly: three strings, two doubles, two strings,
	 * then the Location; moving a read on either side shifts every later field.
	 */
	constructor(source: Parcel) : this(
			source.readString(),
			source.readString(),
			source.readString(),
			source.readDouble(),
			source.readDouble(),
			source.readString(),
			source.readString(),
			source.readParcelable<Location>(NearbyStore::class.java.classLoader)
	)

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(placeName)
		writeString(placeAddress)
		writeString(distance)
		writeDouble(latitude)
		writeDouble(longitude)
		writeString(storeId)
		writeString(storeCode)
		writeParcelable(userLocation, 0)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<NearbyStore> = object : Parcelable.Creator<NearbyStore> {
			override fun createFromParcel(source: Parcel): NearbyStore = NearbyStore(source)
			override fun newArray(size: Int): Array<NearbyStore?> = arrayOfNulls(size)
		}
	}
}
