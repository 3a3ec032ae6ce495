/*
 * Holds a store's id, name, address lines, coordinates, enabled flag and supported transaction
 * types as a pay page. It round-trips these through a Parcel in one fixed field order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.PayTransactionType

class StoreCard(
    title: String,
    val id: String,
    val name: String,
    val addressLine1: String,
    val addressLine2: String,
    val latitude: Double,
    val longitude: Double,
    val enabled: Boolean,
    var supportedTransactionTypes : List<PayTransactionType>
) : PayItem(title), Parcelable {

    /**
     * Field order must match writeToParcel. The enabled flag comes back true only for the int 1,
     * and the type list is read into a new ArrayList using PayTransactionType's class loader.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readDouble(),
        source.readDouble(),
        1 == source.readInt(),
        ArrayList<PayTransactionType>().apply { source.readList(this, PayTransactionType::class.java.classLoader) }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(id)
        writeString(name)
        writeString(addressLine1)
        writeString(addressLine2)
        writeDouble(latitude)
        writeDouble(longitude)
        // Encodes enabled as 1 or 0, which the 1 == check in the Parcel constructor turns back
        // into a Boolean.
        writeInt((if (enabled) 1 else 0))
        // supportedTransactionTypes is a var, so the list written is whatever the field holds at
        // the moment of writing.
        writeList(supportedTransactionTypes)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StoreCard> = object : Parcelable.Creator<StoreCard> {
            override fun createFromParcel(source: Parcel): StoreCard = StoreCard(source)
            override fun newArray(size: Int): Array<StoreCard?> = arrayOfNulls(size)
        }
    }
}
