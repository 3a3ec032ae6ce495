/*
 * Describes a card barcode by description, type, raw value and readable value, each nullable, and
 * carries it across components as a Parcel rebuilt through CREATOR.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class CardBarcode(
    val description: String?,
    val type: String?,
    val value: String?,
    val humanReadableValue: String?
) : Parcelable {
    /**
     * Reads the four strings in the exact order writeToParcel writes them; a string written as
     * null comes back as null.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(description)
        dest.writeString(type)
        dest.writeString(value)
        dest.writeString(humanReadableValue)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardBarcode> = object : Parcelable.Creator<CardBarcode> {
            override fun createFromParcel(source: Parcel): CardBarcode = CardBarcode(source)
            override fun newArray(size: Int): Array<CardBarcode?> = arrayOfNulls(size)
        }
    }
}
