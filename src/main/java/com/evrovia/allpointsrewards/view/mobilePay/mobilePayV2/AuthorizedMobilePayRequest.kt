package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

/**
 * An authenticated [MobilePayData].
 */
class AuthorizedMobilePayRequest(
    val authorization: Pair<String, String>,
    location: Location,
    store: Store,
    ziplineCard: CardData,
    mobileId: CardData
) : MobilePayData(location, store, ziplineCard, mobileId), Parcelable {

    /**
     * Construct a [AuthorizedMobilePayRequest] from a [Parcel].
     */
    constructor(source: Parcel) : this(
        source.readSerializable() as Pair<String, String>,
        source.readParcelable(Location::class.java.classLoader)!!,
        source.readParcelable(Store::class.java.classLoader)!!,
        source.readParcelable(CardData::class.java.classLoader)!!,
        source.readParcelable(CardData::class.java.classLoader)!!
    )

    /**
     * Write data to the [Parcel].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The authorization Pair goes first, as a Serializable, followed by four parcelables. The
        // Parcel constructor reads them back in exactly this order and casts the first back to
        // Pair<String, String>. Any change here must be mirrored there.
        dest.writeSerializable(authorization)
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
         * Creates [AuthorizedMobilePayRequest] objects from a [Parcel].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AuthorizedMobilePayRequest> =
            object : Parcelable.Creator<AuthorizedMobilePayRequest> {

                /**
                 * Create a new [AuthorizedMobilePayRequest] instance from a [Parcel].
                 */
                override fun createFromParcel(source: Parcel) = AuthorizedMobilePayRequest(source)

                /**
                 * Create an array of [AuthorizedMobilePayRequest].
                 */
                override fun newArray(size: Int): Array<AuthorizedMobilePayRequest?> =
                    arrayOfNulls(size)
            }
    }
}
