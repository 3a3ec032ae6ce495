package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

/**
 * Holds the location, store and cards for a mobile pay request at a [Store].
 */
class MobilePayRequest(
    location: Location,
    store: Store,
    ziplineCard: CardData,
    mobileId: CardData
) :
    MobilePayData(location, store, ziplineCard, mobileId), Parcelable {

    /**
     * Construct a [MobilePayRequest] from a [Parcel].
     */
    constructor(source: Parcel) : this(
        source.readParcelable(Location::class.java.classLoader)!!,
        source.readParcelable(Store::class.java.classLoader)!!,
        source.readParcelable(CardData::class.java.classLoader)!!,
        source.readParcelable(CardData::class.java.classLoader)!!
    )

    /**
     * Write data to the [Parcel].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The Parcel constructor reads back in this same order (location, store, ziplineCard,
        // mobileId), so any reorder or insertion must be made on both sides. Each read uses !!, so
        // a null written here makes reconstruction throw.
        dest.writeParcelable(location, 0)
        dest.writeParcelable(store, 0)
        dest.writeParcelable(ziplineCard, 0)
        dest.writeParcelable(mobileId, 0)
    }

    /**
     * Describe the types of the object contained within the [Parcel].
     */
    override fun describeContents() = 0

    companion object {
        /**
         * Creates [MobilePayRequest] objects from a [Parcel].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MobilePayRequest> =
            object : Parcelable.Creator<MobilePayRequest> {

                /**
                 * Create a new [MobilePayRequest] instance from a [Parcel].
                 */
                override fun createFromParcel(source: Parcel) = MobilePayRequest(source)

                /**
                 * Create an array of [MobilePayRequest].
                 */
                override fun newArray(size: Int): Array<MobilePayRequest?> =
                    arrayOfNulls(size)
            }
    }
}
