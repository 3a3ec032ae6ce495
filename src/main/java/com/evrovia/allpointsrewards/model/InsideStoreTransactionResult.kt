/*
 * Models a completed in-store transaction that Gson builds from JSON and Android can pass between
 * components as a Parcelable. writeToParcel flattens the ten fields in declaration order, and the
 * secondary constructor, reached through CREATOR.createFromParcel, reads them back in that same
 * order. Both sides must change together: a field added, dropped or reordered on one side only
 * makes every later read take the wrong type or value.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class InsideStoreTransactionResult(
    @SerializedName("Amount") val amount: Double,
    @SerializedName("CurrencyType") val currencyType: String,
    val MerchantID: String,
    @SerializedName("NpcApprovalCode") val npcApprovalCode: String,
    val PosType: Int,
    val StoreCode: String,
    val StoreDescription: String,
    @SerializedName("StoreID") val storeID: Int,
    @SerializedName("TransactionDate") val transactionDate: String,
    @SerializedName("TransactionID") val transactionID: String
) : Parcelable {
    // Reads the fields in the same order writeToParcel writes them
    constructor(source: Parcel) : this(
        source.readDouble(),
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readString()!!
    )

    /**
     * The Double and Int writes must stay at the same positions as readDouble and readInt in the
     * Parcel constructor, since a Parcel holds no field names.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeDouble(amount)
        writeString(currencyType)
        writeString(MerchantID)
        writeString(npcApprovalCode)
        writeInt(PosType)
        writeString(StoreCode)
        writeString(StoreDescription)
        writeInt(storeID)
        writeString(transactionDate)
        writeString(transactionID)
    }

    /**
     * Zero tells Android the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        /**
         * JvmField makes CREATOR a plain static field, which is where the Android Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<InsideStoreTransactionResult> = object : Parcelable.Creator<InsideStoreTransactionResult> {
            override fun createFromParcel(source: Parcel): InsideStoreTransactionResult = InsideStoreTransactionResult(source)
            // Fills a typed array of the requested size with nulls, which Android uses when
            // unparcelling arrays of this type.
            override fun newArray(size: Int): Array<InsideStoreTransactionResult?> = arrayOfNulls(size)
        }
    }
}
