/*
 * Holds a label and URL pair for a card as two strings in a Parcel, so it can travel nested inside
 * CardData.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class CardsLink(
    val label: String?,
    val url: String?
) : Parcelable {
    /**
     * Reads label, then url, matching the write order.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
        dest.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardsLink> = object : Parcelable.Creator<CardsLink> {
            override fun createFromParcel(source: Parcel): CardsLink = CardsLink(source)
            override fun newArray(size: Int): Array<CardsLink?> {
                return arrayOfNulls(size)
            }
        }
    }
}
