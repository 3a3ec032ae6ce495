/*
 * Holds the fixed string keys that analytics event properties are sent under. Every member is a
 * compile-time string constant with no other state or behaviour. Callers use the constant name
 * rather than repeating the literal, so renaming a constant is safe. Changing a string's text,
 * however, changes the key that every caller sends.
 */
package com.evrovia.allpointsrewards.core.mixpanel

object EventProperties {
  const val pointsAccrued = "Points Accrued"
  const val status = "Status"
  const val expires = "Expires"
  const val gameType = "Game Type"
  const val question = "Question"
  const val subject = "Subject"
  const val message = "Message"
  const val rating = "Rating"
  const val isHappy = "Is Happy"
  const val isLeavingFeedback = "Is Leaving Feedback"
  const val isAFavorite = "Is A Favorite"
  const val barcodeNumber = "Barcode Number"
  /**
   * The four GPS keys hold the same strings as the GPS keys in PeopleProperties, so an event and a
   * people profile name location identically.
   */
  const val gpsZipcode = "GPS Zipcode"
  const val gpsCity = "GPS City"
  const val gpsState = "GPS State"
  const val gpsCountry = "GPS Country"
  const val platform = "Platform"
  const val offerType = "Offer Type"
  const val offerId = "Offer ID"
  const val offerTitle = "Offer Title"
  const val offerText = "Offer Text"
  /**
   * From here on the constants use upper snake case instead of camel case; the two styles differ
   * only in naming.
   */
  const val CLAIM_TYPE = "Claim Type"
  const val REWARD_NAME = "Reward Name"
  const val REWARD_ID = "Reward ID"
  const val REWARD_EARNED_ID = "Reward Earned ID"
  const val PROGRAM_RETAILER_ID = "Program Retailer ID"
  const val DID_EARN_REWARDS = "Did Earn Reward(s)"
  const val notificationTitle = "Notification Title"
  const val notificationMessage = "Notification Message"
  const val notificationType = "Notification Type"
  const val notificationId = "Notification ID"
  const val navigatedTo = "Navigated To"
  const val detailId = "Detail ID"
  const val detailName = "Detail Name"
  const val detailType = "Detail Type"
  const val CATALOG_ID = "Catalog ID"
  const val placeId = "Place ID"
  const val placeName = "Place Name"
  const val placeAddress = "Place Address"
  const val placeCity = "Place City"
  const val placeState = "Place State"
  const val placePhoneNumber = "Place Phone Number"

  const val CHECK_IN_MESSAGE = "Check In Message"
}
