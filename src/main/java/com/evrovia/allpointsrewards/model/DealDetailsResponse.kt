package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.ParcelKt.readBoolean
import com.evrovia.allpointsrewards.view.ParcelKt.readParcelableArray
import com.evrovia.allpointsrewards.view.ParcelKt.writeBoolean
import com.evrovia.allpointsrewards.view.ParcelKt.writeParcelableArray

data class DealDetailsResponse(
        val DealId: String?,
        val DealName: String?,
        val DisplayName: String?,
        val ImageUrl: String?,
        val FeatureBox: String?,
        override val FinePrint: String?,
        val Available: String?,
        val DealValue: String?,
        override val MoreInfo: String?,
        override val ErrorCode: String?,
        override val ErrorMessage: String?,
        val Longitude: String?,
        val Latitude: String?,
        override val IsClaimable: Boolean?,
        val PartnerRetailerName: String?,
        override val PushToPrint: Boolean?,
        override val IsDiscountable: Boolean?,
        val IsFavorite: Boolean?,
        val LoginRequired: Boolean?,
        val VariableButtonText: String?,
        override val InfoText: String?,
        val Distance: String?,
        val DealDetailCategories: Array<DetailCategories>?,
        val DealContents: Array<RewardContents>?,
        val DealType: String?,
        override val IsPrinted: Boolean?,
        override val PrintMessage: String?,
        val CanFavorite: Boolean?,
        val CanShare: Boolean?,
        val UserAction: String?,
        val HasClaimButton: Boolean?,
        val IsParent: Boolean?,
        val IsOptedForSweeps: Boolean?,
        val EndDate: String?,
        val RedirectionUrl: String?

) : Parcelable, ClaimItInterface, DetailsRowInterface, OniErrorInterface  {
    /**
     * Reads fields in exactly the order writeToParcel writes them, one read per write. Parcel data
     * carries no field names, so adding, removing or reordering a field on only one side shifts
     * every later value into the wrong parameter.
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
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            readBoolean(source),
            source.readString(),
            readBoolean(source),
            readBoolean(source),
            readBoolean(source),
            readBoolean(source),
            source.readString(),
            source.readString(),
            source.readString(),
            readParcelableArray(source, DetailCategories.CREATOR),
            readParcelableArray(source, RewardContents.CREATOR),
            source.readString(),
            readBoolean(source),
            source.readString(),
            readBoolean(source),
            readBoolean(source),
            source.readString(),
            readBoolean(source),
            readBoolean(source),
            readBoolean(source),
            source.readString(),
            source.readString()
    )

    /**
     * Write order is the wire format: it must stay in step with the Parcel constructor, including
     * which fields use the boolean and array helpers.
     */
    override public fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(DealId)
        dest.writeString(DealName)
        dest.writeString(DisplayName)
        dest.writeString(ImageUrl)
        dest.writeString(FeatureBox)
        dest.writeString(FinePrint)
        dest.writeString(Available)
        dest.writeString(DealValue)
        dest.writeString(MoreInfo)
        dest.writeString(ErrorCode)
        dest.writeString(ErrorMessage)
        dest.writeString(Longitude)
        dest.writeString(Latitude)
        // Nullable Booleans go through the shared helper rather than a plain Parcel call, so the
        // matching readBoolean must decode them the same way.
        writeBoolean(dest, IsClaimable)
        dest.writeString(PartnerRetailerName)
        writeBoolean(dest, PushToPrint)
        writeBoolean(dest, IsDiscountable)
        writeBoolean(dest, IsFavorite)
        writeBoolean(dest, LoginRequired)
        dest.writeString(VariableButtonText)
        dest.writeString(InfoText)
        dest.writeString(Distance)
        // The element type is not written here; the constructor supplies DetailCategories.CREATOR
        // and RewardContents.CREATOR, so these two arrays must keep this order.
        writeParcelableArray(dest, DealDetailCategories)
        writeParcelableArray(dest, DealContents)
        dest.writeString(DealType)
        writeBoolean(dest, IsPrinted)
        dest.writeString(PrintMessage)
        writeBoolean(dest, CanFavorite)
        writeBoolean(dest, CanShare)
        dest.writeString(UserAction)
        writeBoolean(dest, HasClaimButton)
        writeBoolean(dest, IsParent)
        writeBoolean(dest, IsOptedForSweeps)
        dest.writeString(EndDate)
        dest.writeString(RedirectionUrl)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DealDetailsResponse> = object : Parcelable.Creator<DealDetailsResponse> {
            override fun createFromParcel(source: Parcel): DealDetailsResponse {
                return DealDetailsResponse(source)
            }

            // Returns an all-null array of the requested size for the framework to fill.
            override fun newArray(size: Int): Array<DealDetailsResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
