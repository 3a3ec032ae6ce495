/*
 * Holds an image's label, type, url and remote key, all nullable, and implements Parcelable so
 * Android can pass it between components; the Parcel constructor and writeToParcel must keep the
 * same field order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class Image (
    val label: String?,
    val type: String?,
    val url: String?,
    val remoteKey: String?): Parcelable {
    /**
     * Reads the four strings back in exactly the order writeToParcel wrote them.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    /**
     * A null parcel is skipped, so nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, i: Int) {
        parcel?.writeString(label)
        parcel?.writeString(type)
        parcel?.writeString(url)
        parcel?.writeString(remoteKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel): Image {
                return Image(source)
            }

            override fun newArray(i: Int): Array<Image?> {
                return arrayOfNulls(i)
            }
        }
    }
}
