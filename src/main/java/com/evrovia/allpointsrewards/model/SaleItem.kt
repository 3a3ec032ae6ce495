/*
 * Parcelable sale line item: a required amount and description plus optional price and quantity;
 * Gson maps the first two by explicit names and the others by their property names.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SaleItem(@SerializedName("Amount") val amount: Double,
                    @SerializedName("Description") val description: String,
                    val Price: Double? = null,
                    val Quantity: Double? = null) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SaleItem> = object : Parcelable.Creator<SaleItem> {
            override fun createFromParcel(source: Parcel): SaleItem = SaleItem(source)
            override fun newArray(size: Int): Array<SaleItem?> = arrayOfNulls(size)
        }
    }

    /**
     * Fields are read in the same order writeToParcel writes them; the !! throws if the
     * description slot holds null.
     */
    constructor(source: Parcel) : this(
            source.readDouble(),
            source.readString()!!,
            source.readValue(Double::class.java.classLoader) as Double?,
            source.readValue(Double::class.java.classLoader) as Double?)
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeDouble(amount)
        writeString(description)
        // writeValue tags the value with its type, letting a null Price or Quantity round-trip.
        writeValue(Price)
        writeValue(Quantity)
    }
}
