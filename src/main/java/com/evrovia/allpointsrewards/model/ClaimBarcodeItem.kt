package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readBoolean
import com.evrovia.allpointsrewards.view.readDouble
import com.evrovia.allpointsrewards.view.writeBoolean
import com.evrovia.allpointsrewards.view.writeDouble

data class ClaimBarcodeItem(
        val id: Double?,
        val availabilityMessage: String?,
        val description: String?,
        val display: Boolean?,
        val type: String?,
        val humanReadableValue: String?,
        val value: String?
) : Parcelable {
    /**
     * Fields are read in the exact order writeToParcel writes them, so reordering or inserting a
     * field on one side only misaligns every later field.
     */
    constructor(source: Parcel) : this(
            readDouble(source),
            source.readString(),
            source.readString(),
            readBoolean(source),
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(id)
        dest.writeString(availabilityMessage)
        dest.writeString(description)
        dest.writeBoolean(display)
        dest.writeString(type)
        dest.writeString(humanReadableValue)
        dest.writeString(value)
    }

    override fun describeContents(): Int {
        // 0 declares that no special objects such as file descriptors are contained.
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClaimBarcodeItem> = object : Parcelable.Creator<ClaimBarcodeItem> {
            override fun createFromParcel(source: Parcel): ClaimBarcodeItem = ClaimBarcodeItem(source)
            override fun newArray(size: Int): Array<ClaimBarcodeItem?> = arrayOfNulls(size)
        }
    }
}
