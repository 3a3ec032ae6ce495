/*
 * Carries registration form values between Android components through a Parcel. The Parcel
 * constructor must read fields in the exact order writeToParcel writes them: nine strings, then
 * six bytes, one per Boolean flag. Each flag is written as 1 for true and 0 for anything else, so
 * a null flag comes back as false and a round trip does not keep null. The platform uses CREATOR
 * to rebuild instances.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.form

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable profile data.
 */
data class ProfileData(
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val mobile: String?,
    val birthday: String?,
    val gender: String?,
    val address: String?,
    val zipCode: String?,
    val country: String?,
    val alcohol: Boolean?,
    val tobacco: Boolean?,
    val lottery: Boolean?,
    val emailNotifications: Boolean?,
    val notifications: Boolean?,
    val textMessage: Boolean?
) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them, so adding or reordering a
     * field means changing both methods together. Any byte other than 1 becomes false.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        1.toByte() == source.readByte(),
        1.toByte() == source.readByte(),
        1.toByte() == source.readByte(),
        1.toByte() == source.readByte(),
        1.toByte() == source.readByte(),
        1.toByte() == source.readByte()
    )

    /**
     * Returning 0 declares that no file descriptors are in the parcel.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(email)
        writeString(firstName)
        writeString(lastName)
        writeString(mobile)
        writeString(birthday)
        writeString(gender)
        writeString(address)
        writeString(zipCode)
        writeString(country)
        // For example, alcohol = null writes 0, and the constructor then reads it back as false.
        writeByte((if (alcohol == true) 1 else 0).toByte())
        writeByte((if (tobacco == true) 1 else 0).toByte())
        writeByte((if (lottery == true) 1 else 0).toByte())
        writeByte((if (emailNotifications == true) 1 else 0).toByte())
        writeByte((if (notifications == true) 1 else 0).toByte())
        writeByte((if (textMessage == true) 1 else 0).toByte())
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProfileData> = object : Parcelable.Creator<ProfileData> {
            override fun createFromParcel(source: Parcel): ProfileData = ProfileData(source)
            // Returns an array of the requested size filled with nulls, which the platform fills
            // in as it reads.
            override fun newArray(size: Int): Array<ProfileData?> = arrayOfNulls(size)
        }
    }
}
