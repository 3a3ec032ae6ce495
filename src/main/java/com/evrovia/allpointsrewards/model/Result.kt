/*
 * Parcelable record of an address result made of address components, a formatted address, a
 * Geometry, a place id and two string arrays. writeToParcel and the Parcel constructor share one
 * field order, and the constructor decodes both string arrays inline.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableParcelableArray
import com.evrovia.allpointsrewards.view.writeNullableParcelableArray
import com.evrovia.allpointsrewards.view.writeObjectArray

data class Result(

	val address_components: Array<AddressComponent>?,

	val formatted_address: String?,

	val geometry: Geometry?,

	val place_id: String?,

	val postcode_localities: Array<String?>?,

	val types: Array<String?>?

) : Parcelable {

	constructor(source: Parcel) : this(
			source.readNullableParcelableArray(AddressComponent.CREATOR),
			source.readString(),
			source.readParcelable<Geometry>(Geometry::class.java.classLoader),
			source.readString(),
			// String arrays are stored as a size (negative for null) followed by one value per element
			source.readInt().let { size ->
				if (size >= 0) Array(size) { source.readValue(String::class.java.classLoader) as? String } else null
			},
			source.readInt().let { size ->
				if (size >= 0) Array(size) { source.readValue(String::class.java.classLoader) as? String } else null
			}
	)

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeNullableParcelableArray(address_components)
		dest.writeString(formatted_address)
		dest.writeParcelable(geometry, 0)
		dest.writeString(place_id)
		// The constructor decodes these two arrays inline, so its size-then-values reading must
		// match what writeObjectArray writes.
		dest.writeObjectArray(postcode_localities)
		dest.writeObjectArray(types)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Result> = object : Parcelable.Creator<Result> {
			override fun createFromParcel(source: Parcel): Result = Result(source)
			override fun newArray(size: Int): Array<Result?> = arrayOfNulls(size)
		}
	}

}
