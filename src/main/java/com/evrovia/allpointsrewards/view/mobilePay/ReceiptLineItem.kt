/*
 * Holds one priced receipt line and writes it as string, double, string; the parcel constructor
 * must read those back in the same order, and ReceiptItem rebuilds its line list through this
 * CREATOR.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.os.Parcel
import android.os.Parcelable

data class ReceiptLineItem(
    val item: String,
    val price: Double,
    val currencyType: String
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(item)
        // The price is a non-null Double, so writeDouble is enough here, unlike the nullable total
        // in ReceiptItem.
        parcel.writeDouble(price)
        parcel.writeString(currencyType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReceiptLineItem> {
        override fun createFromParcel(parcel: Parcel): ReceiptLineItem {
            return ReceiptLineItem(parcel)
        }

        override fun newArray(size: Int): Array<ReceiptLineItem?> {
            return arrayOfNulls(size)
        }
    }
}
