/*
 * Holds one reward catalog entry, with every field nullable, and lets it be stored in an Android
 * Parcel. writeToParcel writes the fields in one fixed order, and the Parcel constructor reads
 * them back in that same order. The platform rebuilds an item through CREATOR, which calls that
 * constructor. Nested media entries are read back through CatalogRewardMedia.CREATOR.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.readNullableDouble
import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeNullableDouble
import com.evrovia.allpointsrewards.view.writeParcelableArray

data class CatalogRewardItem(
    val id: String?,
    val title: String?,
    val description: String?,
    val isAvailable: Boolean?,
    val availabilityMessage: String?,
    val unavailableMessage: String?,
    val pointsRequired: Double?,
    val pointsRequiredMessage: String?,
    val pointsNeeded: Double?,
    val pointsNeededMessage: String?,
    val fulfillmentConfigType: String?,
    val claimTimeMinutes: Double?,
    val media: Array<CatalogRewardMedia>?
) : Parcelable {
  /**
   * Reads by position only, so this order must match writeToParcel exactly, or every later field
   * shifts. Nullable Boolean and Double values and the media array use view-package helpers that
   * must pair with their write-side counterparts.
   */
  constructor(source: Parcel) : this(
      source.readString(),
      source.readString(),
      source.readString(),
      source.readNullableBoolean(),
      source.readString(),
      source.readString(),
      source.readNullableDouble(),
      source.readString(),
      source.readNullableDouble(),
      source.readString(),
      source.readString(),
      source.readNullableDouble(),
      source.readParcelableArray(CatalogRewardMedia.CREATOR)
  )

  /**
   * Zero means the parcel carries no special objects such as file descriptors.
   */
  override fun describeContents() = 0

  /**
   * The flags argument is not used by any write below.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeString(id)
      writeString(title)
      writeString(description)
      writeNullableBoolean(isAvailable)
      writeString(availabilityMessage)
      writeString(unavailableMessage)
      writeNullableDouble(pointsRequired)
      writeString(pointsRequiredMessage)
      writeNullableDouble(pointsNeeded)
      writeString(pointsNeededMessage)
      writeString(fulfillmentConfigType)
      writeNullableDouble(claimTimeMinutes)
      // Helper from the view package with its default flags, not Parcel's own member
      writeParcelableArray(media)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<CatalogRewardItem> = object : Parcelable.Creator<CatalogRewardItem> {
      override fun createFromParcel(source: Parcel): CatalogRewardItem = CatalogRewardItem(source)
      // Returns a null-filled array of the requested size, as the Creator contract expects.
      override fun newArray(size: Int): Array<CatalogRewardItem?> = arrayOfNulls(size)
    }
  }
}
