/*
 * Carries a nullable receipt string and session ID, and is also posted as the request body of
 * getTransactionReceipts. As a Parcelable, it writes both strings in order and reads them back
 * through CREATOR.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class TransactionReceipts(
    val Receipt: String?,
    val SessionID: String?
) : Parcelable {
    /**
     * Reads the fields in the same order that writeToParcel writes them, so swapping either order
     * would exchange receipt and session ID.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(Receipt)
        writeString(SessionID)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionReceipts> = object : Parcelable.Creator<TransactionReceipts> {
            override fun createFromParcel(source: Parcel): TransactionReceipts = TransactionReceipts(source)
            override fun newArray(size: Int): Array<TransactionReceipts?> = arrayOfNulls(size)
        }
    }
}
