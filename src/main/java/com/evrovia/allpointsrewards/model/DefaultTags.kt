/*
 * Parcelable holder for up to three tag image URLs and a total reward count. The class is built
 * only from a Parcel. Its property initializers read from the parcel in the order they are
 * declared, and writeToParcel writes in that same order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

@Suppress("ConstructorParameterNaming", "MagicNumber")
class DefaultTags(source: Parcel) : Parcelable {

    /**
     * The initializers run top to bottom and read three strings and then an int. Moving a property
     * here, or a write below, without matching it breaks unparceling.
     */
    @SerializedName("TagImageURL1")
    var tagImageURL1: String? = source.readString()

    @SerializedName("TagImageURL2")
    var tagImageURL2: String? = source.readString()

    @SerializedName("TagImageURL3")
    var tagImageURL3: String? = source.readString()

    @SerializedName("TotalRewardCount")
    var totalRewardCount: Int = source.readInt()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tagImageURL1)
        dest.writeString(tagImageURL2)
        dest.writeString(tagImageURL3)
        dest.writeInt(totalRewardCount)
    }


    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DefaultTags> = object : Parcelable.Creator<DefaultTags> {
            override fun createFromParcel(source: Parcel): DefaultTags = DefaultTags(source)
            // Slots start as null and are filled by the framework.
            override fun newArray(size: Int): Array<DefaultTags?> = arrayOfNulls(size)
        }
    }
}
