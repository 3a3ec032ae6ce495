/*
 * Carries one fuel purchase from the JSON reply, parsed by Gson, and passes it between Android
 * components as a Parcelable. The secondary constructor and writeToParcel must handle the thirteen
 * fields in the same order and with the same types. CREATOR rebuilds instances through that
 * constructor, and each sale item is parceled by SaleItem.CREATOR.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FuelTransactionResult(
    @SerializedName("Amount") val amount: Double,
    @SerializedName("CurrencyType") val currencyType: String,
    val MerchantID: String,
    @SerializedName("NpcApprovalCode") val npcApprovalCode: String,
    val PosType: Int,
    val StoreCode: String,
    val StoreDescription: String,
    @SerializedName("StoreID") val storeID: Int,
    @SerializedName("TransactionDate") val transactionDate: String,
    @SerializedName("TransactionID") val transactionID: String,
    @SerializedName("PumpID") val pumpID: String,
    val UnitsOfMeasure: String,
    @SerializedName("SalesItems") val salesItems: ArrayList<SaleItem>?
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
     * If a field is added here without the matching read at the same position in the constructor,
     * every later value is read into the wrong field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(amount)
        dest.writeString(currencyType)
        dest.writeString(MerchantID)
        dest.writeString(npcApprovalCode)
        dest.writeInt(PosType)
        dest.writeString(StoreCode)
        dest.writeString(StoreDescription)
        dest.writeInt(storeID)
        dest.writeString(transactionDate)
        dest.writeString(transactionID)
        dest.writeString(pumpID)
        dest.writeString(UnitsOfMeasure)
        // writeTypedList writes a count and then each SaleItem; a null list is written as -1 and
        // comes back as null from createTypedArrayList, while an empty list comes back empty.
        dest.writeTypedList(salesItems)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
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

            // The array starts with null slots, which the framework fills as it reads each
            // element.
            override fun newArray(size: Int): Array<FuelTransactionResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
