/*
 * Extends MobilePayData with a numeric pinCode and an authorization pair, and makes them
 * Parcelable. The int is written first, then the pair as a Serializable, then the four inherited
 * values. The Parcel constructor, used by CREATOR, reads them back in the same sequence.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

/**
 * Mobile Pay parameters that carry a numeric code and an authorization pair.
 */
class PinMobilePayParams(
        val pinCode: Int,
        val authorization: Pair<String, String>,
        location: Location,
        store: Store,
        ziplineCard: CardData,
        mobileId: CardData) : MobilePayData(location,
                                             store,
                                             ziplineCard,
                                             mobileId), Parcelable {

    /**
     * The reading order mirrors writeToParcel exactly; swapping any two reads would shift every
     * later field. The !! turns a null nested value into a NullPointerException.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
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
        writeInt(pinCode)
        writeSerializable(authorization)
        // Nested values use flags 0 instead of the flags passed in.
        writeParcelable(location, 0)
        writeParcelable(store, 0)
        writeParcelable(ziplineCard, 0)
        writeParcelable(mobileId, 0)
    }

    companion object {
        /**
         * JvmField publishes CREATOR as the static field that Android looks up when unparceling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PinMobilePayParams> =
                object : Parcelable.Creator<PinMobilePayParams> {
                    override fun createFromParcel(source: Parcel): PinMobilePayParams = PinMobilePayParams(
                            source)

                    override fun newArray(size: Int): Array<PinMobilePayParams?> = arrayOfNulls(size)
                }
    }
}
