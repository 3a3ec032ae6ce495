/*
 * Parcelable model of one address component: long and short names plus an optional array of type
 * strings, restored by the Parcel constructor and written by writeToParcel in the same field
 * order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.view.writeObjectArray

data class AddressComponent(val long_name: String?,
                            val short_name: String?,
                            val types: Array<String?>?): Parcelable {
    constructor(source: Parcel): this(
        source.readString(),
        source.readString(),
        // A negative length means the array was written as null
        source.readInt().let { size ->
            if (size >= 0) Array(size) { source.readValue(String::class.java.classLoader) as? String } else null
        }
    )

    /**
     * Fields must be written in the order the Parcel constructor reads them: long_name,
     * short_name, then types; reordering either side misaligns every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(long_name)
        dest.writeString(short_name)
        dest.writeObjectArray(types)
    }

    override fun describeContents(): Int { return 0 }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<AddressComponent> = object : Parcelable.Creator<AddressComponent> {
            override fun createFromParcel(source: Parcel): AddressComponent = AddressComponent(source)
            override fun newArray(size: Int): Array<AddressComponent?> = arrayOfNulls(size)
        }
    }
}
