package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
// Aliased so that the calls reach these nullable-value extensions instead of Parcel's own members of the same name
import com.evrovia.allpointsrewards.view.readBoolean as readNullableBoolean
import com.evrovia.allpointsrewards.view.readDouble as readNullableDouble
import com.evrovia.allpointsrewards.view.readInteger
import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeBoolean
import com.evrovia.allpointsrewards.view.writeDouble
import com.evrovia.allpointsrewards.view.writeInteger
import com.evrovia.allpointsrewards.view.writeObjectArray
import com.evrovia.allpointsrewards.view.writeParcelableArray

/**
 * Parcelled field by field in declaration order; the constructor below must read exactly what
 * writeToParcel writes, in the same order, because a Parcel keeps no field names.
 */
data class PlaceDetailsResponse(
        val CategoryId: String?,

        val CategoryName: String?,

        val CellNumber: String?,

        val Phone: String?,

        val Rating: String?,

        val RewardsAvailable: String?,

        val DealsAvailable: String?,

        val DealIconImageUrl: String?,

        val RewardIconImageUrl: String?,

        val PlaceDetailCategories: Array<PlaceDetailCategories>?,

        val IsDeviceWithinStoreRadius: String?,

        val LoyaltyImageUrl: String?,

        val MapImageUrl: String?,

        val TagImageUrl: String?,

        val GooglePlaceUrl: String?,

        val AvgRating: Double?,

        val GooglePlaceId: String?,

        val GooglePlaceReferenceId: String?,

        val FeedbackEmail: String?,

        val LocationRadiusFeet: String?,

        val UserRating: Double?,

        val WaitSecondsToCheckin: Int?,

        val IsFavorite: Boolean?,

        val CheckinEnabled: Boolean?,

        val Information: String?,

        val VendorName: String?,

        val IsOtherVendor: Boolean?,

        val OtherIcons: Array<String?>?,

        val IsFeedBackSaved: Boolean?,

        val StoreId: String?,

        val PlaceId: String?,

        val Address1: String?,

        val Address2: String?,

        val PlaceName: String?,

        override val ErrorCode: String?,

        override val ErrorMessage: String?,

        val Longitude: String?,

        val Latitude: String?,

        val City: String?,

        val Country: String?,

        val Distance: String?,

        val FuelPrice: String?,

        val FuelBrandIcon: String?,

        val State: String?,

        val FuelPriceDisplayType: String?,

        val FuelType: String?,

        val LastEditedDate: String?,

        val ImageName: String?,

        val LoyaltyIcon: String?) : Parcelable, OniErrorInterface {
    // Rebuilds the object from a parcel written by writeToParcel. Adding, removing or reordering a
    // field on one side only shifts every later read onto the wrong value.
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
            source.readParcelableArray(com.evrovia.allpointsrewards.model.PlaceDetailCategories.CREATOR),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readNullableDouble(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readNullableDouble(),
            source.readInteger(),
            source.readNullableBoolean(),
            source.readNullableBoolean(),
            source.readString(),
            source.readString(),
            source.readNullableBoolean(),
            // Length-prefixed array of values; a negative length stands for null
            source.readInt().let { size ->
                if (size >= 0) {
                    // An entry that reads back as anything other than a String becomes null
                    // through the safe cast instead of throwing.
                    Array<String?>(size) { source.readValue(String::class.javaClass.classLoader) as? String }
                } else {
                    // A negative length gives a null array, not an empty one, so null and empty
                    // survive the round trip as different values.
                    null
                }
            },
            source.readNullableBoolean(),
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
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()) {
    }

    // Nullable Double, Int and Boolean fields go through the imported extension writers, which
    // pair with the aliased readers used in the constructor.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(CategoryId)
        dest.writeString(CategoryName)
        dest.writeString(CellNumber)
        dest.writeString(Phone)
        dest.writeString(Rating)
        dest.writeString(RewardsAvailable)
        dest.writeString(DealsAvailable)
        dest.writeString(DealIconImageUrl)
        dest.writeString(RewardIconImageUrl)
        // Here the name means this property; the constructor writes the type's full package name
        // to reach its CREATOR, because the simple name also denotes this property.
        dest.writeParcelableArray(PlaceDetailCategories)
        dest.writeString(IsDeviceWithinStoreRadius)
        dest.writeString(LoyaltyImageUrl)
        dest.writeString(MapImageUrl)
        dest.writeString(TagImageUrl)
        dest.writeString(GooglePlaceUrl)
        dest.writeDouble(AvgRating)
        dest.writeString(GooglePlaceId)
        dest.writeString(GooglePlaceReferenceId)
        dest.writeString(FeedbackEmail)
        dest.writeString(LocationRadiusFeet)
        dest.writeDouble(UserRating)
        dest.writeInteger(WaitSecondsToCheckin)
        dest.writeBoolean(IsFavorite)
        dest.writeBoolean(CheckinEnabled)
        dest.writeString(Information)
        dest.writeString(VendorName)
        dest.writeBoolean(IsOtherVendor)
        // The constructor reads this back inline as a length followed by that many values, so any
        // change to this writer's layout must be mirrored there.
        dest.writeObjectArray(OtherIcons)
        dest.writeBoolean(IsFeedBackSaved)
        dest.writeString(StoreId)
        dest.writeString(PlaceId)
        dest.writeString(Address1)
        dest.writeString(Address2)
        dest.writeString(PlaceName)
        // ErrorCode and ErrorMessage come from OniErrorInterface but take part in the parcel
        // layout like every other field.
        dest.writeString(ErrorCode)
        dest.writeString(ErrorMessage)
        dest.writeString(Longitude)
        dest.writeString(Latitude)
        dest.writeString(City)
        dest.writeString(Country)
        dest.writeString(Distance)
        dest.writeString(FuelPrice)
        dest.writeString(FuelBrandIcon)
        dest.writeString(State)
        dest.writeString(FuelPriceDisplayType)
        dest.writeString(FuelType)
        dest.writeString(LastEditedDate)
        dest.writeString(ImageName)
        dest.writeString(LoyaltyIcon)
    }

    // Zero means the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Android looks this creator up as a static field named CREATOR, so it must stay a JVM
         * field.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PlaceDetailsResponse> = object : Parcelable.Creator<PlaceDetailsResponse> {
            override fun createFromParcel(source: Parcel): PlaceDetailsResponse {
                return PlaceDetailsResponse(source)
            }

            override fun newArray(size: Int): Array<PlaceDetailsResponse?> {
                // Slots start out null; the framework fills them with createFromParcel.
                return arrayOfNulls(size)
            }
        }
    }

}
