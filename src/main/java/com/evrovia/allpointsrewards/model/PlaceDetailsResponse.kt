/*
 * Holds one place's details as decoded from JSON by Gson, and lets the object travel between
 * Android components inside a Parcel. Gson fills the constructor properties, using the
 * @SerializedName key where one is given and otherwise the property name itself as the JSON key.
 * writeToParcel flattens every property in a fixed sequence, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same sequence, so the two lists must stay in lockstep.
 * ErrorCode and ErrorMessage are the members that satisfy OniErrorInterface.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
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
 * Every property is nullable, so a key missing from the JSON simply stays null, and the parcel
 * helpers carry that null across. Because this is a data class holding two Array properties, the
 * generated equals and hashCode compare those arrays by reference, not by content.
 */
data class PlaceDetailsResponse(
        val CategoryId: String?,

        val CategoryName: String?,

        @SerializedName("CellNumber") val cellNumber: String?,

        @SerializedName("Phone") val phone: String?,

        @SerializedName("Rating") val rating: String?,

        val RewardsAvailable: String?,

        val DealsAvailable: String?,

        val DealIconImageUrl: String?,

        val RewardIconImageUrl: String?,

        @SerializedName("PlaceDetailCategories") val placeDetailCategories: Array<PlaceDetailCategories>?,

        @SerializedName("IsDeviceWithinStoreRadius") val isDeviceWithinStoreRadius: String?,

        val LoyaltyImageUrl: String?,

        val MapImageUrl: String?,

        val TagImageUrl: String?,

        val GooglePlaceUrl: String?,

        val AvgRating: Double?,

        @SerializedName("GooglePlaceId") val googlePlaceId: String?,

        @SerializedName("GooglePlaceReferenceId") val googlePlaceReferenceId: String?,

        val FeedbackEmail: String?,

        val LocationRadiusFeet: String?,

        val UserRating: Double?,

        val WaitSecondsToCheckin: Int?,

        @SerializedName("IsFavorite") val isFavorite: Boolean?,

        @SerializedName("CheckinEnabled") val checkinEnabled: Boolean?,

        @SerializedName("Information") val information: String?,

        val VendorName: String?,

        @SerializedName("IsOtherVendor") val isOtherVendor: Boolean?,

        val OtherIcons: Array<String?>?,

        val IsFeedBackSaved: Boolean?,

        @SerializedName("StoreId") val storeId: String?,

        @SerializedName("PlaceId") val placeId: String?,

        @SerializedName("Address1") val address1: String?,

        @SerializedName("Address2") val address2: String?,

        @SerializedName("PlaceName") val placeName: String?,

        override val ErrorCode: String?,

        override val ErrorMessage: String?,

        @SerializedName("Longitude") val longitude: String?,

        @SerializedName("Latitude") val latitude: String?,

        @SerializedName("City") val city: String?,

        @SerializedName("Country") val country: String?,

        @SerializedName("Distance") val distance: String?,

        @SerializedName("FuelPrice") val fuelPrice: String?,

        @SerializedName("FuelBrandIcon") val fuelBrandIcon: String?,

        @SerializedName("State") val state: String?,

        val FuelPriceDisplayType: String?,

        @SerializedName("FuelType") val fuelType: String?,

        val LastEditedDate: String?,

        @SerializedName("ImageName") val imageName: String?,

        val LoyaltyIcon: String?) : Parcelable, OniErrorInterface {
    // Rebuilds an instance by position: the nth read feeds the nth constructor parameter, so it
    // must match the nth write in writeToParcel. For example, the tenth read is the
    // PlaceDetailCategories array, which matches writeParcelableArray(placeDetailCategories).
    // Adding a property to one list but not the other shifts every later value, which garbles or
    // breaks the read. The aliased readers handle the Double, Int and Boolean properties because
    // Parcel's own primitive readers return non-null values and cannot bring back a null.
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
                    // Each element comes back through readValue and a safe cast, so a stored value
                    // that is not a String becomes null instead of throwing. A size of 0 yields an
                    // empty array, not null.
                    Array<String?>(size) { source.readValue(String::class.java.classLoader) as? String }
                } else {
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

    // Writes the properties in exactly the order the Parcel constructor reads them, and flags is
    // never consulted. OtherIcons goes through writeObjectArray, whose output has to match the
    // length-prefixed layout that the constructor decodes inline rather than through a helper.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(CategoryId)
        dest.writeString(CategoryName)
        dest.writeString(cellNumber)
        dest.writeString(phone)
        dest.writeString(rating)
        dest.writeString(RewardsAvailable)
        dest.writeString(DealsAvailable)
        dest.writeString(DealIconImageUrl)
        dest.writeString(RewardIconImageUrl)
        dest.writeParcelableArray(placeDetailCategories)
        dest.writeString(isDeviceWithinStoreRadius)
        dest.writeString(LoyaltyImageUrl)
        dest.writeString(MapImageUrl)
        dest.writeString(TagImageUrl)
        dest.writeString(GooglePlaceUrl)
        dest.writeDouble(AvgRating)
        dest.writeString(googlePlaceId)
        dest.writeString(googlePlaceReferenceId)
        dest.writeString(FeedbackEmail)
        dest.writeString(LocationRadiusFeet)
        dest.writeDouble(UserRating)
        dest.writeInteger(WaitSecondsToCheckin)
        dest.writeBoolean(isFavorite)
        dest.writeBoolean(checkinEnabled)
        dest.writeString(information)
        dest.writeString(VendorName)
        dest.writeBoolean(isOtherVendor)
        dest.writeObjectArray(OtherIcons)
        dest.writeBoolean(IsFeedBackSaved)
        dest.writeString(storeId)
        dest.writeString(placeId)
        dest.writeString(address1)
        dest.writeString(address2)
        dest.writeString(placeName)
        dest.writeString(ErrorCode)
        dest.writeString(ErrorMessage)
        dest.writeString(longitude)
        dest.writeString(latitude)
        dest.writeString(city)
        dest.writeString(country)
        dest.writeString(distance)
        dest.writeString(fuelPrice)
        dest.writeString(fuelBrandIcon)
        dest.writeString(state)
        dest.writeString(FuelPriceDisplayType)
        dest.writeString(fuelType)
        dest.writeString(LastEditedDate)
        dest.writeString(imageName)
        dest.writeString(LoyaltyIcon)
    }

    // Returning 0 declares that the flattened contents hold no file descriptor, the one special
    // kind Parcelable's bitmask defines.
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlaceDetailsResponse> = object : Parcelable.Creator<PlaceDetailsResponse> {
            // Delegates to the Parcel constructor, so the parcel must be positioned at the start
            // of this object's data when this is called.
            override fun createFromParcel(source: Parcel): PlaceDetailsResponse {
                return PlaceDetailsResponse(source)
            }

            // Returns an array of the requested size with every slot null, for callers that
            // unparcel arrays of this type and fill the slots afterwards.
            override fun newArray(size: Int): Array<PlaceDetailsResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

}
