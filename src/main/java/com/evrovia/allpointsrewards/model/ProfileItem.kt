/*
 * Holds one profile field (group, header, sort order, label and value). ProfileData carries these
 * in an array and sends them through a Parcel. The Parcel constructor and writeToParcel walk the
 * same five fields in the same order. CREATOR is what ProfileData passes to readParcelableArray to
 * rebuild each element.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.writeDouble

data class ProfileItem(
    val GroupId: Double?,
    val HeaderTitle: String?,
    val SortOrder: Double?,
    val FieldLabel: String?,
    val FieldValue: String?
) : Parcelable {
    /**
     * GroupId and SortOrder come back through readNullableDouble, matching the writeDouble helper
     * that writes them.
     */
    constructor(source: Parcel) : this(
        source.readNullableDouble(),
        source.readString(),
        source.readNullableDouble(),
        source.readString(),
        source.readString()
    )

    override fun describeContents() = 0

    /**
     * Keep the order GroupId, HeaderTitle, SortOrder, FieldLabel, FieldValue so it matches the
     * constructor's reads.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeDouble(GroupId)
        writeString(HeaderTitle)
        writeDouble(SortOrder)
        writeString(FieldLabel)
        writeString(FieldValue)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProfileItem> = object : Parcelable.Creator<ProfileItem> {
            override fun createFromParcel(source: Parcel): ProfileItem = ProfileItem(source)
            override fun newArray(size: Int): Array<ProfileItem?> = arrayOfNulls(size)
        }
    }
}
