/*
 * Carries a claim's fine print and more-info text through Parcels, reading them back in the order
 * they were written.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class ClaimDetails(
        val finePrint: String?,
        val moreInfo: String?
) : Parcelable {
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    /**
     * The parcel is nullable, so a null parcel gets nothing written. Otherwise finePrint is
     * written before moreInfo, matching the constructor's read order.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(finePrint)
        parcel?.writeString(moreInfo)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClaimDetails> = object : Parcelable.Creator<ClaimDetails> {
            override fun createFromParcel(source: Parcel): ClaimDetails = ClaimDetails(source)
            override fun newArray(size: Int): Array<ClaimDetails?> = arrayOfNulls(size)
        }
    }
}
