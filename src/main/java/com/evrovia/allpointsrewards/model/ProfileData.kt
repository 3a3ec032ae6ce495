/*
 * Carries a profile response (detail items, terms text, ids, restricted contents and error fields)
 * through an Android Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. CREATOR rebuilds instances through that constructor. Nullable
 * doubles, nullable booleans and the item array go through helper extensions from the view
 * package.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeDouble
import com.evrovia.allpointsrewards.view.writeParcelable
import com.evrovia.allpointsrewards.view.writeParcelableArray

data class ProfileData(

    val ProfileDetailList: Array<ProfileItem>?, val TermsAndConditionText: String?,
    val LoyaltyRFId: String?, val AlertType: String?,
    val ConsumerId: Double?, val LoginId: Double?,
    val RestrictedContents: RestrictedContentsObj?, val ErrorCode: Double?,
    val ErrorMessage: String?, val IsLoyaltyProgramPresent: Boolean?,
    val Guid: String?
) : Parcelable {
    /**
     * Reads mirror writeToParcel position by position; moving or dropping one read shifts every
     * later field onto the wrong value.
     */
    constructor(source: Parcel) : this(
        source.readParcelableArray(ProfileItem.CREATOR),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readNullableDouble(),
        source.readNullableDouble(),
        source.readParcelable<RestrictedContentsObj>(RestrictedContentsObj::class.java.classLoader),
        source.readNullableDouble(),
        source.readString(),
        source.readNullableBoolean(),
        source.readString()
    )

    override fun describeContents() = 0

    /**
     * Each doubles field written by the writeDouble helper is read back by readNullableDouble, and
     * the boolean pairs writeNullableBoolean with readNullableBoolean.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelableArray(ProfileDetailList)
        writeString(TermsAndConditionText)
        writeString(LoyaltyRFId)
        writeString(AlertType)
        writeDouble(ConsumerId)
        writeDouble(LoginId)
        writeParcelable(RestrictedContents)
        writeDouble(ErrorCode)
        writeString(ErrorMessage)
        writeNullableBoolean(IsLoyaltyProgramPresent)
        writeString(Guid)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProfileData> = object : Parcelable.Creator<ProfileData> {
            override fun createFromParcel(source: Parcel): ProfileData = ProfileData(source)
            override fun newArray(size: Int): Array<ProfileData?> = arrayOfNulls(size)
        }
    }
}
