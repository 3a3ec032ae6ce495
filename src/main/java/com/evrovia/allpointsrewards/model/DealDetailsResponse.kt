/*
 * Holds the details of one deal as decoded from JSON, with Gson mapping each capitalised key onto
 * a property through its SerializedName annotation. DealValue, ErrorCode and ErrorMessage carry no
 * annotation, so Gson matches them by their own field names. Instances pass between Android
 * components as Parcelables. writeToParcel flattens all 35 properties in declaration order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order. Strings use
 * Parcel's own calls, while nullable booleans and the two nested arrays use extension helpers
 * imported from the view package.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeParcelableArray

/**
 * Every property is nullable, so a JSON reply missing any key still decodes. Coordinates and
 * distance stay as strings rather than numbers. Because this is a data class holding two arrays,
 * its generated equals and hashCode compare those arrays by reference, not by content.
 */
data class DealDetailsResponse(
        @SerializedName("DealId") val dealId: String?,
        @SerializedName("DealName") val dealName: String?,
        @SerializedName("DisplayName") val displayName: String?,
        @SerializedName("ImageUrl") val imageUrl: String?,
        @SerializedName("FeatureBox") val featureBox: String?,
        @SerializedName("FinePrint") override val finePrint: String?,
        @SerializedName("Available") val available: String?,
        val DealValue: String?,
        @SerializedName("MoreInfo") override val moreInfo: String?,
        override val ErrorCode: String?,
        override val ErrorMessage: String?,
        @SerializedName("Longitude") val longitude: String?,
        @SerializedName("Latitude") val latitude: String?,
        @SerializedName("IsClaimable") override val isClaimable: Boolean?,
        @SerializedName("PartnerRetailerName") val partnerRetailerName: String?,
        @SerializedName("PushToPrint") override val pushToPrint: Boolean?,
        @SerializedName("IsDiscountable") override val isDiscountable: Boolean?,
        @SerializedName("IsFavorite") val isFavorite: Boolean?,
        @SerializedName("LoginRequired") val loginRequired: Boolean?,
        @SerializedName("VariableButtonText") val variableButtonText: String?,
        @SerializedName("InfoText") override val infoText: String?,
        @SerializedName("Distance") val distance: String?,
        @SerializedName("DealDetailCategories") val dealDetailCategories: Array<DetailCategories>?,
        @SerializedName("DealContents") val dealContents: Array<RewardContents>?,
        @SerializedName("DealType") val dealType: String?,
        @SerializedName("IsPrinted") override val isPrinted: Boolean?,
        @SerializedName("PrintMessage") override val printMessage: String?,
        @SerializedName("CanFavorite") val canFavorite: Boolean?,
        @SerializedName("CanShare") val canShare: Boolean?,
        @SerializedName("UserAction") val userAction: String?,
        @SerializedName("HasClaimButton") val hasClaimButton: Boolean?,
        @SerializedName("IsParent") val isParent: Boolean?,
        @SerializedName("IsOptedForSweeps") val isOptedForSweeps: Boolean?,
        @SerializedName("EndDate") val endDate: String?,
        @SerializedName("RedirectionUrl") val redirectionUrl: String?

) : Parcelable, ClaimItInterface, DetailsRowInterface, OniErrorInterface  {
    // Rebuilds an instance from a Parcel by reading values positionally. Each read must match the
    // type and position of the corresponding write in writeToParcel. For example, the first
    // readNullableBoolean here is the fourteenth value and pairs with
    // writeNullableBoolean(isClaimable). Adding, removing or reordering a property therefore means
    // changing both methods in step, or later values will be read from the wrong offsets.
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
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readNullableBoolean(),
            source.readString(),
            source.readNullableBoolean(),
            source.readNullableBoolean(),
            source.readNullableBoolean(),
            source.readNullableBoolean(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readParcelableArray(DetailCategories.CREATOR),
            source.readParcelableArray(RewardContents.CREATOR),
            source.readString(),
            source.readNullableBoolean(),
            source.readString(),
            source.readNullableBoolean(),
            source.readNullableBoolean(),
            source.readString(),
            source.readNullableBoolean(),
            source.readNullableBoolean(),
            source.readNullableBoolean(),
            source.readString(),
            source.readString()
    )

    // Writes fields strictly in constructor order. The flags argument is not passed on, not even
    // to the nested array writes.
    override public fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(dealId)
        dest.writeString(dealName)
        dest.writeString(displayName)
        dest.writeString(imageUrl)
        dest.writeString(featureBox)
        dest.writeString(finePrint)
        dest.writeString(available)
        dest.writeString(DealValue)
        dest.writeString(moreInfo)
        dest.writeString(ErrorCode)
        dest.writeString(ErrorMessage)
        dest.writeString(longitude)
        dest.writeString(latitude)
        // Nullable booleans go through the shared helper, so that the matching readNullableBoolean
        // can restore null as well as true or false.
        dest.writeNullableBoolean(isClaimable)
        dest.writeString(partnerRetailerName)
        dest.writeNullableBoolean(pushToPrint)
        dest.writeNullableBoolean(isDiscountable)
        dest.writeNullableBoolean(isFavorite)
        dest.writeNullableBoolean(loginRequired)
        dest.writeString(variableButtonText)
        dest.writeString(infoText)
        dest.writeString(distance)
        // The category and content arrays are written with the view package helper. On the way
        // back they are rebuilt through each element type's own CREATOR.
        dest.writeParcelableArray(dealDetailCategories)
        dest.writeParcelableArray(dealContents)
        dest.writeString(dealType)
        dest.writeNullableBoolean(isPrinted)
        dest.writeString(printMessage)
        dest.writeNullableBoolean(canFavorite)
        dest.writeNullableBoolean(canShare)
        dest.writeString(userAction)
        dest.writeNullableBoolean(hasClaimButton)
        dest.writeNullableBoolean(isParent)
        dest.writeNullableBoolean(isOptedForSweeps)
        dest.writeString(endDate)
        dest.writeString(redirectionUrl)
    }

    // Returning 0 declares that the flattened contents include no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DealDetailsResponse> = object : Parcelable.Creator<DealDetailsResponse> {
            override fun createFromParcel(source: Parcel): DealDetailsResponse {
                return DealDetailsResponse(source)
            }

            // Supplies an array of the requested size with every slot null, for the framework to
            // fill when unparcelling arrays of this type.
            override fun newArray(size: Int): Array<DealDetailsResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
