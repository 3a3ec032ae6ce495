/*
 * Holds one labelled link with a type, url and remoteKey, written to and read from a Parcel.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

data class CatalogRewardsLink(
    val label: String?,
    val type: String?,
    val url: String?,
    val remoteKey: String?
) : Parcelable {
  /**
   * The read order must stay in step with writeToParcel, since the parcel holds only values and no
   * field names.
   */
  constructor(source: Parcel) : this(
      source.readString(),
      source.readString(),
      source.readString(),
      source.readString()
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeString(label)
      writeString(type)
      writeString(url)
      writeString(remoteKey)
    }
  }

  companion object {
    /**
     * The platform finds this creator as a static field when it rebuilds a link.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<CatalogRewardsLink> = object : Parcelable.Creator<CatalogRewardsLink> {
      override fun createFromParcel(source: Parcel): CatalogRewardsLink = CatalogRewardsLink(source)
      override fun newArray(size: Int): Array<CatalogRewardsLink?> = arrayOfNulls(size)
    }
  }
}
