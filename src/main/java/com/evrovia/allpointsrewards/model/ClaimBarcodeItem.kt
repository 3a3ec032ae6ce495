/*
 * Holds one barcode entry of a claim and moves it through Android Parcels. The secondary
 * constructor reads the fields back in the same order that writeToParcel writes them.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeNullableDouble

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
     * Each read must match the type and position of its write in writeToParcel. Adding or
     * reordering a field means changing both sides together, or every later field is read from the
     * wrong position.
     */
    constructor(source: Parcel) : this(
            source.readNullableDouble(),
            source.readString(),
            source.readString(),
            source.readNullableBoolean(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    /**
     * id and display use the nullable helpers because they are nullable. The flags argument is not
     * used.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeNullableDouble(id)
        dest.writeString(availabilityMessage)
        dest.writeString(description)
        dest.writeNullableBoolean(display)
        dest.writeString(type)
        dest.writeString(humanReadableValue)
        dest.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up CREATOR as a static field when unparcelling, which is why it needs
     * JvmField.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClaimBarcodeItem> = object : Parcelable.Creator<ClaimBarcodeItem> {
            override fun createFromParcel(source: Parcel): ClaimBarcodeItem = ClaimBarcodeItem(source)
            override fun newArray(size: Int): Array<ClaimBarcodeItem?> = arrayOfNulls(size)
        }
    }
}
