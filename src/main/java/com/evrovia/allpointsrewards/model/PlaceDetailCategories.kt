/*
 * Describes a place category by name, information, image URL and group id. Gson fills it from
 * capitalized JSON keys, and it travels between Android components as a Parcelable.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PlaceDetailCategories(
        @SerializedName("Name") val name: String?,
        @SerializedName("Information") val information: String?,
        @SerializedName("ImageUrl") val imageUrl: String?,
        @SerializedName("GroupId") val groupId: String?) : Parcelable {
    /**
     * Reads the four strings in the exact order that writeToParcel writes them. Changing one order
     * without the other would swap fields, for example putting the name into information.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(information)
        dest.writeString(imageUrl)
        dest.writeString(groupId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlaceDetailCategories> = object : Parcelable.Creator<PlaceDetailCategories> {
            // The platform calls this to rebuild an instance from the parcel through the secondary
            // constructor.
            override fun createFromParcel(source: Parcel): PlaceDetailCategories = PlaceDetailCategories(source)
            override fun newArray(size: Int): Array<PlaceDetailCategories?> = arrayOfNulls(size)
        }
    }
}
