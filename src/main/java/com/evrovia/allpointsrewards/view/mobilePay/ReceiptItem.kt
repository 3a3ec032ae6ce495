/*
 * Holds one receipt (place, address, time, optional total, currency, text, optional line items)
 * plus a mutable expansion flag, and flattens it into an Android Parcel.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.os.Parcel
import android.os.Parcelable

data class ReceiptItem(
    val placeName: String,
    val placeAddress: String,
    val dateTime: String,
    val total: Double?,
    val currencyType: String,
    val receiptText: String,
    val receiptLineItems: List<ReceiptLineItem>? = null,
    var isExpanded: Boolean = false
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, so reordering either side
     * shifts every later field; the !! throws NullPointerException if a null string was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readValue(Double::class.java.classLoader) as Double?,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createTypedArrayList(ReceiptLineItem.CREATOR),
        parcel.readInt() == 1
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(placeName)
        parcel.writeString(placeAddress)
        parcel.writeString(dateTime)
        // writeValue tags the value's type, so a null total is read back as null rather than 0.0.
        parcel.writeValue(total)
        parcel.writeString(currencyType)
        parcel.writeString(receiptText)
        // A null list is written as length -1, and createTypedArrayList reads that back as null.
        parcel.writeTypedList(receiptLineItems)
        parcel.writeInt(if (isExpanded) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReceiptItem> {
        override fun createFromParcel(parcel: Parcel): ReceiptItem {
            return ReceiptItem(parcel)
        }

        override fun newArray(size: Int): Array<ReceiptItem?> {
            return arrayOfNulls(size)
        }
    }
}
