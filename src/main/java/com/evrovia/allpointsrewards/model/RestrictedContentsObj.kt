/*
 * Parcelable bundle of info text, an array of RestrictedCategory entries, an error code and an
 * error message, so restricted-category data can be passed between Android components. Unlike the
 * response type, the error code here is a nullable Double.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.readNullableParcelableArray
import com.evrovia.allpointsrewards.view.writeNullableDouble
import com.evrovia.allpointsrewards.view.writeNullableParcelableArray

data class RestrictedContentsObj(

        val InfoText: String?,

        val RestrictedCategories: Array<RestrictedCategory>?,

        val ErrorCode: Double?,

        val ErrorMessage: String?

) : Parcelable {

    /**
     * Field order matches writeToParcel. RestrictedCategory.CREATOR is passed to the array reader
     * so it can rebuild the category entries.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readNullableParcelableArray(RestrictedCategory.CREATOR),
            source.readNullableDouble(),
            source.readString()
    )

    override fun describeContents() = 0

    /**
     * Keep this order in step with the Parcel constructor: text, categories, code, then message.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(InfoText)
        dest.writeNullableParcelableArray(RestrictedCategories)
        dest.writeNullableDouble(ErrorCode)
        dest.writeString(ErrorMessage)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RestrictedContentsObj> = object : Parcelable.Creator<RestrictedContentsObj> {
            override fun createFromParcel(source: Parcel): RestrictedContentsObj = RestrictedContentsObj(source)
            override fun newArray(size: Int): Array<RestrictedContentsObj?> = arrayOfNulls(size)
        }
    }
}
