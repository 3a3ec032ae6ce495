package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class FuelTransactionResult(
    val Amount: Double,
    val CurrencyType: String,
    val MerchantID: String,
    val NpcApprovalCode: String,
    val PosType: Int,
    val StoreCode: String,
    val StoreDescription: String,
    val StoreID: Int,
    val TransactionDate: String,
    val TransactionID: String,
    val PumpID: String,
    val UnitsOfMeasure: String,
    val SalesItems: ArrayList<SaleItem>?
) : Parcelable {
    // Reads the fields in the same order writeToParcel writes them.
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
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.createTypedArrayList(SaleItem.CREATOR)
    )

    /**
     * The write order must match the read order in the Parcel constructor; change both together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(Amount)
        dest.writeString(CurrencyType)
        dest.writeString(MerchantID)
        dest.writeString(NpcApprovalCode)
        dest.writeInt(PosType)
        dest.writeString(StoreCode)
        dest.writeString(StoreDescription)
        dest.writeInt(StoreID)
        dest.writeString(TransactionDate)
        dest.writeString(TransactionID)
        dest.writeString(PumpID)
        dest.writeString(UnitsOfMeasure)
        // A null list is written as a marker that createTypedArrayList reads back as null.
        dest.writeTypedList(SalesItems)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FuelTransactionResult> = object : Parcelable.Creator<FuelTransactionResult> {
            override fun createFromParcel(source: Parcel): FuelTransactionResult {
                return FuelTransactionResult(source)
            }

            override fun newArray(size: Int): Array<FuelTransactionResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
