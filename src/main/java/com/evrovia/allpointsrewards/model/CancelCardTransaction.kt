/*
 * Request body for cancelling a card transaction at a store pump, also passed between components
 * as a Parcel; the Parcel constructor reads the fields back in exactly the order writeToParcel
 * writes them, with the pump nested as its own Parcelable.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class CancelCardTransaction(
    val SessionID: String,
    val Token: String,
    val Store: StorePump,
    val MerchantID: String
) : Parcelable {
    /**
     * Each !! throws a NullPointerException if the parcel is not laid out the way writeToParcel
     * writes it.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readParcelable<StorePump>(StorePump::class.java.classLoader)!!,
        source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(SessionID)
        writeString(Token)
        writeParcelable(Store, 0)
        writeString(MerchantID)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelCardTransaction> = object : Parcelable.Creator<CancelCardTransaction> {
            override fun createFromParcel(source: Parcel): CancelCardTransaction = CancelCardTransaction(source)
            override fun newArray(size: Int): Array<CancelCardTransaction?> = arrayOfNulls(size)
        }
    }
}
