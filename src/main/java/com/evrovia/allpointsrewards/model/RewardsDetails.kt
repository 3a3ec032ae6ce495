/*
 * Parcelable detail record for a reward, holding a nullable numeric id and two optional text
 * fields; the Parcel constructor and writeToParcel must keep the same field order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.writeDouble

data class RewardsDetails (val id: Double?, val moreInfo: String?, val finePrint: String?): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RewardsDetails> = object : Parcelable.Creator<RewardsDetails> {
            override fun createFromParcel(source: Parcel): RewardsDetails = RewardsDetails(source)
            override fun newArray(size: Int): Array<RewardsDetails?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads in write order: id through the imported readNullableDouble, then moreInfo, then
     * finePrint.
     */
    constructor(source: Parcel) : this(
            source.readNullableDouble(),
            source.readString(),
            source.readString())
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, i: Int) {
        with(dest) {
            // id is a Double?, so this resolves to the imported writeDouble extension rather than
            // the Parcel member, pairing with readNullableDouble.
            writeDouble(id)
            writeString(moreInfo)
            writeString(finePrint)
        }
    }
}
