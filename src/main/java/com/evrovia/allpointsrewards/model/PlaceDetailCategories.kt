package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class PlaceDetailCategories(
        val Name: String?,
        val Information: String?,
        val ImageUrl: String?,
        val GroupId: String?) : Parcelable {
    /**
     * Reads strings in the exact order writeToParcel writes them; changing either order mixes up
     * the fields.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Name)
        dest.writeString(Information)
        dest.writeString(ImageUrl)
        dest.writeString(GroupId)
    }

    /**
     * No file descriptors are written, so this returns 0.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlaceDetailCategories> = object : Parcelable.Creator<PlaceDetailCategories> {
            override fun createFromParcel(source: Parcel): PlaceDetailCategories = PlaceDetailCategories(source)
            override fun newArray(size: Int): Array<PlaceDetailCategories?> = arrayOfNulls(size)
        }
    }
}
