/*
 * Holds the outcome of one transaction: an optional fuel result, an optional inside-store result
 * and an integer status. The API returns a list of these inside TransactionResultsResponse. As a
 * Parcelable, it writes the two nested results and then the status, and the secondary constructor
 * reads them back in that order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.view.writeParcelable
import com.google.gson.annotations.SerializedName

/**
 * Gson maps the capitalized JSON keys onto lower-camel properties, while TransactionStatus has no
 * annotation, so its property name must match the JSON key exactly.
 */
data class TransactionResult(
    @SerializedName("FuelTransactionResult") val fuelTransactionResult: FuelTransactionResult?,
    @SerializedName("InsideStoreTransactionResult") val insideStoreTransactionResult: InsideStoreTransactionResult?,
    val TransactionStatus: Int
) : Parcelable {
    /**
     * Each nested read uses its own class's loader, and the order must mirror writeToParcel, where
     * the fuel result comes first, then the inside-store result, then the status int.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<FuelTransactionResult>(FuelTransactionResult::class.java.classLoader),
        source.readParcelable<InsideStoreTransactionResult>(InsideStoreTransactionResult::class.java.classLoader),
        source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(fuelTransactionResult)
        writeParcelable(insideStoreTransactionResult)
        writeInt(TransactionStatus)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionResult> = object : Parcelable.Creator<TransactionResult> {
            override fun createFromParcel(source: Parcel): TransactionResult = TransactionResult(source)
            override fun newArray(size: Int): Array<TransactionResult?> = arrayOfNulls(size)
        }
    }
}
