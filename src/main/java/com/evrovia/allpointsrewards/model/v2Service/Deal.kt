/*
 * Carries a deal, its image URLs and its favorite flag between screens as a Parcel; the Parcel
 * constructor reads the fields in writeToParcel's order, and CREATOR rebuilds instances for the
 * platform.
 */
package com.evrovia.allpointsrewards.model.v2Service

import android.os.Parcel
import android.os.Parcelable

/**
 * A deal of the deals reply. isFavorite is changed in place when the user toggles it.
 */
data class Deal(
    val id: Int,
    val title: String?,
    val description: String?,
    val images: List<String>,
    var isFavorite: Boolean
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString(),
        source.readString(),
        source.createStringArrayList()!!,
        source.readInt() == 1
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(title)
        writeString(description)
        writeStringList(images)
        // The flag is stored as an Int, 1 for true and 0 for false, and the constructor treats
        // only 1 as true.
        writeInt(if (isFavorite) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Deal> = object : Parcelable.Creator<Deal> {
            override fun createFromParcel(source: Parcel): Deal = Deal(source)
            override fun newArray(size: Int): Array<Deal?> = arrayOfNulls(size)
        }
    }
}
