package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class DetailCategories(
        val Name: String?,

        val Information: String?,

        val ImageUrl: String?,

        val GroupId: String?
) : Parcelable {
    /**
     * This must read in the order writeToParcel writes: Name, Information, ImageUrl, GroupId.
     * Since all four are strings, a mismatch swaps values without failing. Null values survive the
     * round trip.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(Name)
        writeString(Information)
        writeString(ImageUrl)
        writeString(GroupId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DetailCategories> = object : Parcelable.Creator<DetailCategories> {
            override fun createFromParcel(source: Parcel): DetailCategories = DetailCategories(source)
            override fun newArray(size: Int): Array<DetailCategories?> = arrayOfNulls(size)
        }
    }
}
