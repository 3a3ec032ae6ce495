/*
 * Parcelable, immutable form of a category entry with a nullable id, name and restricted flag, so
 * it can be passed in a Bundle or Intent. writeToParcel and the Parcel constructor must handle the
 * three fields in the same order, and CREATOR rebuilds each instance through that constructor.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeNullableDouble

data class RestrictedCategory(

        val CategoryId: Double?,

        val Name: String?,

        val IsRestricted: Boolean?

) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any mismatch would shift
     * every later read.
     */
    constructor(source: Parcel) : this(
            source.readNullableDouble(),
            source.readString(),
            source.readNullableBoolean()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeNullableDouble(CategoryId)
        dest.writeString(Name)
        dest.writeNullableBoolean(IsRestricted)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RestrictedCategory> = object : Parcelable.Creator<RestrictedCategory> {
            override fun createFromParcel(source: Parcel): RestrictedCategory = RestrictedCategory(source)
            override fun newArray(size: Int): Array<RestrictedCategory?> = arrayOfNulls(size)
        }
    }
}
