/*
 * Identifies a pump by its number within a store, and travels inside CancelCardTransaction as a
 * nested Parcelable.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class StorePump(
    val PumpNumber: Int,
    val StoreNumber: String,
    val StoreCode: String
) : Parcelable {
    /**
     * Reads the Int and then the two strings in writeToParcel's order; each !! throws if a string
     * slot holds null.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()!!,
        source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(PumpNumber)
        writeString(StoreNumber)
        writeString(StoreCode)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StorePump> = object : Parcelable.Creator<StorePump> {
            override fun createFromParcel(source: Parcel): StorePump = StorePump(source)
            override fun newArray(size: Int): Array<StorePump?> = arrayOfNulls(size)
        }
    }
}
