/*
 * Carries a barcode page's data through a Bundle as a Parcelable. It is written field by field and
 * read back in the same order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType

/**
 * A barcode to scan at the register. humanReadableValue is shown under it when present.
 */
class BarcodeCard(
    title: String,
    val message: String,
    val value: String,
    val humanReadableValue: String?,
    val type: BarcodeType
) : PayItem(title), Parcelable {
    /**
     * Reads in the exact order writeToParcel writes. Only humanReadableValue may be null, and the
     * type comes back from its enum constant name.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString(),
        BarcodeType.valueOf(source.readString()!!)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(message)
        writeString(value)
        writeString(humanReadableValue)
        writeString(type.name)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup needs.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BarcodeCard> = object : Parcelable.Creator<BarcodeCard> {
            override fun createFromParcel(source: Parcel): BarcodeCard = BarcodeCard(source)
            override fun newArray(size: Int): Array<BarcodeCard?> = arrayOfNulls(size)
        }
    }
}
