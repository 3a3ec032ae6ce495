/*
 * Carries a cancel-card page's title, message, retry count and CancelCardTransaction, and lets
 * Android flatten it into a Parcel and rebuild it through CREATOR.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CancelCardTransaction

class CancelCardItem(title: String, val message: String, val retryCount: Int, val cancelPump: CancelCardTransaction) : PayItem(title), Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them: title, message, retryCount,
     * cancelPump. The !! throws if a string or the transaction comes back null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readParcelable<CancelCardTransaction>(CancelCardTransaction::class.java.classLoader)!!
    )

    /**
     * Any change to the field order here must be mirrored in the Parcel constructor above, or
     * every later field is read from the wrong position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(message)
        writeInt(retryCount)
        writeParcelable(cancelPump, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelCardItem> = object : Parcelable.Creator<CancelCardItem> {
            override fun createFromParcel(source: Parcel): CancelCardItem = CancelCardItem(source)
            override fun newArray(size: Int): Array<CancelCardItem?> = arrayOfNulls(size)
        }
    }
}
