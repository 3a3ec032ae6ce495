/*
 * Parcelable wrapper for a geocoding response: an optional array of Result entries plus a status
 * string, written and read back in matching order through CREATOR.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeParcelableArray

data class AddressData(val results: Array<Result>?,
                       val status: String?): Parcelable {
    constructor(source: Parcel): this(
        source.readParcelableArray(Result.CREATOR), // Array<Result>?
        source.readString()
    )

    /**
     * Results go first and status second, matching the constructor; readParcelableArray and
     * writeParcelableArray must agree on how a null array is encoded.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelableArray(results)
        dest.writeString(status)
    }

    override fun describeContents(): Int { return 0 }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressData> = object : Parcelable.Creator<AddressData> {
            override fun createFromParcel(source: Parcel): AddressData = AddressData(source)
            override fun newArray(size: Int): Array<AddressData?> = arrayOfNulls(size)
        }
    }
}
