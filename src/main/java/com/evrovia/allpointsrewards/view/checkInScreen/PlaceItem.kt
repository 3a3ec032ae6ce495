package com.evrovia.allpointsrewards.view.checkInScreen

/**
 * A place row of the check-in list; a tap emits it through CheckInAdapter.clicks.
 */
class PlaceItem(
  val placeId: String?,
  val name: String?,
  val address: String?,
  val distance: String?,
  val imageUrl: String?,
  val fuelImageUrl: String?,
  val fuelText: CharSequence?,
  val latitude: String?,
  val longitude: String?
) : CheckInRow()
