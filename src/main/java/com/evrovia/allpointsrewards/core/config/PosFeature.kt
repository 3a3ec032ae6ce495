/*
 * Holds the enabled and available flags of one point-of-sale option and carries them through a
 * Parcel as two ints.
 */
package com.evrovia.allpointsrewards.core.config

import android.os.Parcel
import android.os.Parcelable

open class PosFeature(val enabled: Boolean = false, val available: Boolean = false): Parcelable {

    /**
     * Reads must follow the write order in writeToParcel, enabled first and then available; any
     * value other than 1 reads as false.
     */
    constructor(source: Parcel) : this(
        1 == source.readInt(),
        1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt((if (enabled) 1 else 0))
        writeInt((if (available) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PosFeature> = object : Parcelable.Creator<PosFeature> {
            override fun createFromParcel(source: Parcel) = PosFeature(source)
            override fun newArray(size: Int) = arrayOfNulls<PosFeature>(size)
        }
    }
}
