/*
 * Holds an optional latitude and longitude that can be passed inside Android parcels. The parcel
 * constructor reads both values in the same order that writeToParcel writes them, and CREATOR lets
 * the platform rebuild instances.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.writeDouble

data class LatLng(val lat: Double?,
				  val lng: Double?) : Parcelable {
	override fun toString(): String {
		// A missing value prints as the text null, so a pair with no latitude and a longitude of
		// 2.5 prints as null,2.5.
		return "$lat,$lng"
	}

	constructor(source: Parcel) : this(
			source.readNullableDouble(),
			source.readNullableDouble()
	)

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeDouble(lat)
		dest.writeDouble(lng)
	}

	override fun describeContents() = 0

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<LatLng> = object : Parcelable.Creator<LatLng> {
			override fun createFromParcel(source: Parcel): LatLng = LatLng(source)
			override fun newArray(size: Int): Array<LatLng?> = arrayOfNulls(size)
		}
	}
}
