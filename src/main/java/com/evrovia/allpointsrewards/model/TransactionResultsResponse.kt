/*
 * Response to the transaction-results endpoint: an optional error and an optional list of
 * TransactionResult. Gson fills it from JSON through the SerializedName keys. It is also
 * Parcelable, writing the error and then the typed list, and its constructor reads them back in
 * that order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.view.writeParcelable
import com.google.gson.annotations.SerializedName

data class TransactionResultsResponse(
    @SerializedName("Error") val error: com.evrovia.allpointsrewards.model.Error?,
    @SerializedName("TransactionResults") val transactionResults: List<TransactionResult>?
) : Parcelable {
    /**
     * createTypedArrayList rebuilds each element through TransactionResult.CREATOR, matching
     * writeTypedList, and a null list written there reads back as null rather than as an empty
     * list.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<Error>(Error::class.java.classLoader),
        source.createTypedArrayList(TransactionResult.CREATOR)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(error)
        writeTypedList(transactionResults)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionResultsResponse> = object : Parcelable.Creator<TransactionResultsResponse> {
            override fun createFromParcel(source: Parcel): TransactionResultsResponse = TransactionResultsResponse(source)
            override fun newArray(size: Int): Array<TransactionResultsResponse?> = arrayOfNulls(size)
        }
    }
}
