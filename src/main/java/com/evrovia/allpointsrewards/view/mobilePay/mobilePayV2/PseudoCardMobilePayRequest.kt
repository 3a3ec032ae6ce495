package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.PseudoCardNumber
import com.evrovia.allpointsrewards.model.Store

/**
 * An authenticated pseudo card [MobilePayData].
 */
class PseudoCardMobilePayRequest(
    private val authorization: Pair<String, String>,
    val pseudoCardNumber: PseudoCardNumber,
    location: Location,
    store: Store,
    ziplineCard: CardData,
    mobileId: CardData
) : MobilePayData(location, store, ziplineCard, mobileId), Parcelable {

    /**
     * Construct a [PseudoCardMobilePayRequest] from a [Parcel].
     */
    constructor(source: Parcel) : this(
        source.readSerializable() as Pair<String, String>,
        source.readParcelable(PseudoCardNumber::class.java.classLoader)!!,
        source.readParcelable(Location::class.java.classLoader)!!,
        source.readParcelable(Store::class.java.classLoader)!!,
        source.readParcelable(CardData::class.java.classLoader)!!,
        source.readParcelable(CardData::class.java.classLoader)!!
    )

    /**
     * Write data to the [Parcel].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order is authorization, pseudoCardNumber, location, store, ziplineCard, mobileId.
        // The Parcel constructor reads back in the same order, so both sides must change together.
        // authorization is private but still written, so it survives a parcel round trip.
        dest.writeSerializable(authorization)
        dest.writeParcelable(pseudoCardNumber, 0)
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
         * Creates [PseudoCardMobilePayRequest] objects from a [Parcel].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PseudoCardMobilePayRequest> =
            object : Parcelable.Creator<PseudoCardMobilePayRequest> {

                /**
                 * Create a new [PseudoCardMobilePayRequest] instance from a [Parcel].
                 */
                override fun createFromParcel(source: Parcel) = PseudoCardMobilePayRequest(source)

                /**
                 * Create an array of [PseudoCardMobilePayRequest].
                 */
                override fun newArray(size: Int): Array<PseudoCardMobilePayRequest?> =
                    arrayOfNulls(size)
            }
    }
}
