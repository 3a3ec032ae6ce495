/*
 * Holds a place's geometry (bounds, point location, location type and viewport) and makes it
 * Parcelable so it can be passed between Android components. The Parcel constructor and
 * writeToParcel must handle the fields in the same order, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class Geometry(
    val bounds: Bounds?,
    val location: LatLng?,
    val location_type: String?,
    val viewport: Bounds?
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * mix up values.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<Bounds>(Bounds::class.java.classLoader),
        source.readParcelable<LatLng>(LatLng::class.java.classLoader),
        source.readString(),
        source.readParcelable<Bounds>(Bounds::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(bounds, 0)
        writeParcelable(location, 0)
        writeString(location_type)
        writeParcelable(viewport, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Geometry> = object : Parcelable.Creator<Geometry> {
            override fun createFromParcel(source: Parcel): Geometry = Geometry(source)
            override fun newArray(size: Int): Array<Geometry?> = arrayOfNulls(size)
        }
    }
}
