/*
 * Parcelable category entry with a name, information text, image URL and group id, each mapped
 * from JSON by Gson. Parceling writes the four strings in constructor order, and the Parcel
 * constructor reads them back in that order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DetailCategories(
        @SerializedName("Name") val name: String?,

        @SerializedName("Information") val information: String?,

        @SerializedName("ImageUrl") val imageUrl: String?,

        @SerializedName("GroupId") val groupId: String?
) : Parcelable {
    /**
     * Reads the four strings back in the order writeToParcel writes them: name, information,
     * imageUrl, groupId.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    /**
     * The write order must match the read order in the Parcel constructor, or the fields come back
     * shifted.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(information)
        writeString(imageUrl)
        writeString(groupId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DetailCategories> = object : Parcelable.Creator<DetailCategories> {
            // Delegates to the secondary constructor, which does the reading.
            override fun createFromParcel(source: Parcel): DetailCategories = DetailCategories(source)
            override fun newArray(size: Int): Array<DetailCategories?> = arrayOfNulls(size)
        }
    }
}
