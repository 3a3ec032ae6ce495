/*
 * Holds one catalog reward from the rewards endpoint and lets it move between Android components
 * as a Parcelable. The secondary constructor reads the fields from a Parcel, and CREATOR sends all
 * unparcelling through it. Nullable Booleans and Doubles and the nested arrays go through helper
 * extensions from the view package.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeDouble
import com.evrovia.allpointsrewards.view.writeParcelableArray

data class CatalogRewardsResponse(
    val id: String?,
    val retailerId: String?,
    val title: String?,
    val description: String?,
    val isAgeRestricted: Boolean?,
    val status: String?,
    val pointsAccrued: Double?,
    val pointsAccruedMessage: String?,
    val expiration: String?,
    val closestPlaceDistanceInMiles: Double?,
    val withinClaimRadius: Boolean?,
    val barcodeItem: CatalogRewardBarcodeItem?,
    val links: Array<CatalogRewardsLink>?,
    val media: Array<CatalogRewardMedia>?,
    val rewardItems: Array<CatalogRewardItem>?

    ) : Parcelable {

    /**
     * Reads fields in the same fixed order that writeToParcel writes them. Adding, removing or
     * reordering a property means changing both lists together, or later fields are read from the
     * wrong bytes.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readNullableBoolean(),
        source.readString(),
        source.readNullableDouble(),
        source.readString(),
        source.readString(),
        source.readNullableDouble(),
        source.readNullableBoolean(),
        source.readParcelable<CatalogRewardBarcodeItem>(CatalogRewardBarcodeItem::class.java.classLoader),
        source.readParcelableArray(CatalogRewardsLink.CREATOR),
        source.readParcelableArray(CatalogRewardMedia.CREATOR),
        source.readParcelableArray(CatalogRewardItem.CREATOR)
    )


    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(retailerId)
        writeString(title)
        writeString(description)
        writeNullableBoolean(isAgeRestricted)
        writeString(status)
        writeDouble(pointsAccrued)
        writeString(pointsAccruedMessage)
        writeString(expiration)
        writeDouble(closestPlaceDistanceInMiles)
        writeNullableBoolean(withinClaimRadius)
        // writeParcelable records the item's class name before its fields, so the constructor
        // passes CatalogRewardBarcodeItem's class loader to resolve it. A null item is written as
        // a null marker and read back as null.
        writeParcelable(barcodeItem, 0)
        writeParcelableArray(links)
        writeParcelableArray(media)
        writeParcelableArray(rewardItems)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CatalogRewardsResponse> =
            object : Parcelable.Creator<CatalogRewardsResponse> {
                override fun createFromParcel(source: Parcel): CatalogRewardsResponse = CatalogRewardsResponse(source)
                override fun newArray(size: Int): Array<CatalogRewardsResponse?> = arrayOfNulls(size)
            }
    }
}
