/*
 * Describes one barcode attached to a catalog reward and makes it Parcelable so it can move
 * between Android components. writeToParcel and the Parcel constructor share one field order, and
 * CREATOR rebuilds items through that constructor.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.writeNullableBoolean

data class CatalogRewardBarcodeItem(
    val type: String?,
    val value: String?,
    val description: String?,
    val display: Boolean?,
    val availabilityMessage: String?
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readNullableBoolean(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(value)
        dest.writeString(description)
        dest.writeNullableBoolean(display)
        dest.writeString(availabilityMessage)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CatalogRewardBarcodeItem> = object : Parcelable.Creator<CatalogRewardBarcodeItem> {
            override fun createFromParcel(source: Parcel): CatalogRewardBarcodeItem = CatalogRewardBarcodeItem(source)
            override fun newArray(size: Int): Array<CatalogRewardBarcodeItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
