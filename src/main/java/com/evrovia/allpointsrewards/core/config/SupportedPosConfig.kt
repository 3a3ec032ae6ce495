/*
 * Groups up to three optional point-of-sale features, primary, secondary and tertiary, and parcels
 * them as nested PosFeature parcelables.
 */
package com.evrovia.allpointsrewards.core.config

import android.os.Parcel
import android.os.Parcelable

open class SupportedPosConfig(val primary: PosFeature? = null, val secondary: PosFeature? = null, val tertiary: PosFeature? = null) : Parcelable {
    /**
     * Reads in write order: primary, secondary, tertiary. PosFeature's class loader lets the
     * nested CREATOR be found, and a null written by writeParcelable reads back as null.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<PosFeature>(PosFeature::class.java.classLoader),
        source.readParcelable<PosFeature>(PosFeature::class.java.classLoader),
        source.readParcelable<PosFeature>(PosFeature::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(primary, 0)
        writeParcelable(secondary, 0)
        writeParcelable(tertiary, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SupportedPosConfig> = object : Parcelable.Creator<SupportedPosConfig> {
            override fun createFromParcel(source: Parcel) = SupportedPosConfig(source)
            override fun newArray(size: Int) = arrayOfNulls<SupportedPosConfig>(size)
        }
    }
}
