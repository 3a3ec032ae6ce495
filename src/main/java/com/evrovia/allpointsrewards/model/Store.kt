/*
 * Carries one store's identity, address, coordinates, POS type, merchant and distance between
 * screens as a Parcel. writeToParcel and the Parcel constructor mirror each other field by field,
 * including payTypes, so pay types set by copy survive the trip; CREATOR rebuilds instances for
 * the platform.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A store of a FindStores response. payTypes is not sent: it is set by copy once the POS config
 * is known.
 */
data class Store(
    @SerializedName("StoreID") val storeID: String,
    @SerializedName("StoreCode") val storeCode: String,
    @SerializedName("StoreName") val storeName: String,
    @SerializedName("Street") val street: String,
    @SerializedName("City") val city: String,
    @SerializedName("State") val state: String,
    @SerializedName("Zip") val zip: String,
    @SerializedName("Latitude") val latitude: Double,
    @SerializedName("Longitude") val longitude: Double,
    @SerializedName("PosType") val posType: Int,
    @SerializedName("MerchantID") val merchantID: String,
    @SerializedName("DistanceMiles") val distanceMiles: Double,
    val payTypes: List<PayTransactionType> = emptyList()
) : Parcelable {
    /**
     * Each string slot uses !!, so a null there throws; field order and the read type of each
     * Double and Int must match writeToParcel exactly, or every later field reads the wrong bytes.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readDouble(),
        source.readDouble(),
        source.readInt(),
        source.readString()!!,
        source.readDouble(),
        ArrayList<PayTransactionType>().apply { source.readList(this, PayTransactionType::class.java.classLoader) }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(storeID)
        writeString(storeCode)
        writeString(storeName)
        writeString(street)
        writeString(city)
        writeString(state)
        writeString(zip)
        writeDouble(latitude)
        writeDouble(longitude)
        writeInt(posType)
        writeString(merchantID)
        writeDouble(distanceMiles)
        // Each element must be of a type Parcel.writeList can write; an empty list reads back as
        // an empty ArrayList.
        writeList(payTypes)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Store> = object : Parcelable.Creator<Store> {
            override fun createFromParcel(source: Parcel): Store = Store(source)
            override fun newArray(size: Int): Array<Store?> = arrayOfNulls(size)
        }
    }
}
