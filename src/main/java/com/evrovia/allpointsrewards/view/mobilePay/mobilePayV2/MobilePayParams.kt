/*
 * Extends MobilePayData with an authorization pair and makes the whole set Parcelable.
 * writeToParcel writes the pair as a Serializable, followed by the four inherited values. The
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

/**
 * Mobile Pay parameters that carry an authorization pair.
 */
class MobilePayParams(
        val authorization: Pair<String, String>,
        location: Location,
        store: Store,
        ziplineCard: CardData,
        mobileId: CardData) : MobilePayData(location,
                                             store,
                                             ziplineCard,
                                             mobileId), Parcelable {

    /**
     * Each read must match the write order in writeToParcel. The !! makes a null nested value fail
     * with a NullPointerException.
     */
    constructor(source: Parcel) : this(
            source.readSerializable() as Pair<String, String>,
            source.readParcelable<Location>(Location::class.java.classLoader)!!,
            source.readParcelable<Store>(Store::class.java.classLoader)!!,
            source.readParcelable<CardData>(CardData::class.java.classLoader)!!,
            source.readParcelable<CardData>(CardData::class.java.classLoader)!!
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeSerializable(authorization)
        // Nested values are written with flags 0 rather than the incoming flags.
        writeParcelable(location, 0)
        writeParcelable(store, 0)
        writeParcelable(ziplineCard, 0)
        writeParcelable(mobileId, 0)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MobilePayParams> =
                object : Parcelable.Creator<MobilePayParams> {
                    override fun createFromParcel(source: Parcel): MobilePayParams = MobilePayParams(
                            source)

                    override fun newArray(size: Int): Array<MobilePayParams?> = arrayOfNulls(size)
                }
    }
}
