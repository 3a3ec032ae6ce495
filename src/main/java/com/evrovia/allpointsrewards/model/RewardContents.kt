/*
 * One piece of reward content (type, URL and video id) that parcels as three strings in a fixed
 * order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RewardContents(

        @SerializedName("ContentType") val contentType: String?, @SerializedName("Url") val url: String?, @SerializedName("VideoUniqueId") val videoUniqueId: String?

) : Parcelable {

    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(contentType)
        dest.writeString(url)
        dest.writeString(videoUniqueId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RewardContents> = object : Parcelable.Creator<RewardContents> {
            override fun createFromParcel(source: Parcel): RewardContents = RewardContents(source)
            override fun newArray(size: Int): Array<RewardContents?> = arrayOfNulls(size)
        }
    }
}
