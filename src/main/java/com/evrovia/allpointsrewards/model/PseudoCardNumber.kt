/*
 * Holds a card number with its barcode format and makes it Parcelable. The Parcel constructor
 * reads the int and then the string, the same order writeToParcel writes them.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class PseudoCardNumber(
    val BarCodeFormat: Int,
    val CardNumber: String
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(BarCodeFormat)
        writeString(CardNumber)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PseudoCardNumber> = object : Parcelable.Creator<PseudoCardNumber> {
            override fun createFromParcel(source: Parcel): PseudoCardNumber = PseudoCardNumber(source)
            override fun newArray(size: Int): Array<PseudoCardNumber?> = arrayOfNulls(size)
        }
    }
}
