/*
 * Holds a dialog title and message that can travel in a Parcel. writeToParcel writes the title and
 * then the message, and the Parcel constructor reads them back in that same order, so the two must
 * change together.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class ConfirmationDialog(
        val title: String?,
        val message: String?
):Parcelable{

    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int): Unit = with(dest){
        // A null dest writes nothing.
        this?.writeString(title)
        this?.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConfirmationDialog> = object : Parcelable.Creator<ConfirmationDialog> {
            override fun createFromParcel(source: Parcel): ConfirmationDialog = ConfirmationDialog(source)
            override fun newArray(size: Int): Array<ConfirmationDialog?> = arrayOfNulls(size)
        }
    }
}
