package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class InsideStoreTransactionResult(
    val Amount: Double,
    val CurrencyType: String,
    val MerchantID: String,
    val NpcApprovalCode: String,
    val PosType: Int,
    val StoreCode: String,
    val StoreDescription: String,
    val StoreID: Int,
    val TransactionDate: String,
    val TransactionID: String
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
     * Write order must match the Parcel constructor's read order; reordering or adding a field in
     * only one place shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeDouble(Amount)
        writeString(CurrencyType)
        writeString(MerchantID)
        writeString(NpcApprovalCode)
        writeInt(PosType)
        writeString(StoreCode)
        writeString(StoreDescription)
        writeInt(StoreID)
        writeString(TransactionDate)
        writeString(TransactionID)
    }

    /**
     * Zero means no file descriptors are among the contents.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InsideStoreTransactionResult> = object : Parcelable.Creator<InsideStoreTransactionResult> {
            override fun createFromParcel(source: Parcel): InsideStoreTransactionResult = InsideStoreTransactionResult(source)
            override fun newArray(size: Int): Array<InsideStoreTransactionResult?> = arrayOfNulls(size)
        }
    }
}
