/*
 * Holds the data for claiming an offer (texts, image, barcode items, claim timing, dialog options,
 * details and place) and moves it through Android Parcels. Image, ClaimDetails and
 * ConfirmationDialog go through writeParcelable and readParcelable. barcodeItems uses the array
 * helpers with ClaimBarcodeItem.CREATOR, and nullable numbers and flags use the nullable helpers.
 * The constructor must read the fields in the same order that writeToParcel writes them.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeNullableDouble
import com.evrovia.allpointsrewards.view.writeParcelableArray

/**
 * The equals and hashCode that Kotlin generates for this data class compare barcodeItems by array
 * reference, not by content.
 */
data class ClaimData(
        val name: String?,
        val image: Image?,
        val title: String?,
        val description: String?,
        val barcodeItems: Array<ClaimBarcodeItem>?,
        val serverTime: String?,
        val claimTimeMinutes: Double?,
        val cashierInstructions: String?,
        val confirmProfile: Boolean?,
        val customDialogFirstLine: String?,
        val details: ClaimDetails?,
        val showCustomDialog: Boolean?,
        val confirmationDialog: ConfirmationDialog?,
        val placeId: String?,
        val placeName: String?
) : Parcelable {
    /**
     * Each nested Parcelable is read with its own class's loader so the concrete class can be
     * resolved. A null written for image, details or confirmationDialog reads back as null.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readParcelable<Image>(Image::class.java.classLoader),
            source.readString(),
            source.readString(),
            source.readParcelableArray(ClaimBarcodeItem.CREATOR),
            source.readString(),
            source.readNullableDouble(),
            source.readString(),
            source.readNullableBoolean(),
            source.readString(),
            source.readParcelable<ClaimDetails>(ClaimDetails::class.java.classLoader),
            source.readNullableBoolean(),
            source.readParcelable<ConfirmationDialog>(ConfirmationDialog::class.java.classLoader),
            source.readString(),
            source.readString()
    )

    /**
     * There are fifteen writes, in constructor order. The incoming flags are not passed on, and
     * each nested writeParcelable gets 0 instead.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeParcelable(image, 0)
        dest.writeString(title)
        dest.writeString(description)
        // This is paired with readParcelableArray(ClaimBarcodeItem.CREATOR) in the constructor, so
        // the two helpers must agree on the format.
        dest.writeParcelableArray(barcodeItems)
        dest.writeString(serverTime)
        dest.writeNullableDouble(claimTimeMinutes)
        dest.writeString(cashierInstructions)
        dest.writeNullableBoolean(confirmProfile)
        dest.writeString(customDialogFirstLine)
        dest.writeParcelable(details, 0)
        dest.writeNullableBoolean(showCustomDialog)
        dest.writeParcelable(confirmationDialog, 0)
        dest.writeString(placeId)
        dest.writeString(placeName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * newArray returns an array of nulls of the requested size, which the framework then fills.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClaimData> = object : Parcelable.Creator<ClaimData> {
            override fun createFromParcel(source: Parcel): ClaimData = ClaimData(source)
            override fun newArray(size: Int): Array<ClaimData?> = arrayOfNulls(size)
        }
    }
}
