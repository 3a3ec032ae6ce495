/*
 * Wraps a Deal as a pager page. It parcels the title and then the Deal, and reads them back in
 * that order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.v2Service.Deal

class DealCard(title: String, val deal: Deal) : PayItem(title), Parcelable {
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readParcelable<Deal>(Deal::class.java.classLoader)!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeParcelable(deal, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DealCard> = object : Parcelable.Creator<DealCard> {
            override fun createFromParcel(source: Parcel): DealCard = DealCard(source)
            override fun newArray(size: Int): Array<DealCard?> = arrayOfNulls(size)
        }
    }
}
