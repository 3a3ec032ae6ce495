/*
 * A parcelable payment card holding a title, a message and a token, which it writes to a Parcel
 * and rebuilds from one in that same order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable

class PayMessage(title: String, val message: String, val token: String) :
    PayItem(title), Parcelable {
    /**
     * The reads must follow the write order in writeToParcel (title, message, token); a null
     * string in the parcel fails the !! check and throws.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(title)
            writeString(message)
            writeString(token)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PayMessage> = object : Parcelable.Creator<PayMessage> {
            override fun createFromParcel(source: Parcel): PayMessage = PayMessage(source)
            override fun newArray(size: Int): Array<PayMessage?> = arrayOfNulls(size)
        }
    }
}
