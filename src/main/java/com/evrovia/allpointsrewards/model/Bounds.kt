/*
 * Holds a northeast and southwest corner, either of which may be null, and carries them between
 * Android components as a Parcel, rebuilt through CREATOR.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class Bounds(
    val northeast: LatLng?,
    val southwest: LatLng?
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readParcelable<LatLng>(LatLng::class.java.classLoader),
        source.readParcelable<LatLng>(LatLng::class.java.classLoader)
    )

    override fun describeContents() = 0

    /**
     * Must match the Parcel constructor's order, northeast first and then southwest; a null corner
     * reads back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(northeast, 0)
        writeParcelable(southwest, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Bounds> = object : Parcelable.Creator<Bounds> {
            override fun createFromParcel(source: Parcel): Bounds = Bounds(source)
            override fun newArray(size: Int): Array<Bounds?> = arrayOfNulls(size)
        }
    }
}
