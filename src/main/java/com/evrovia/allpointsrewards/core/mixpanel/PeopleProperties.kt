/*
 * Holds the string keys for analytics people-profile properties, as compile-time constants without
 * behaviour; the GPS keys match those in EventProperties.
 */
package com.evrovia.allpointsrewards.core.mixpanel

object PeopleProperties {
  const val androidDeviceId = "Android Device ID"
  const val registrationPlatform = "Registration Platform"
  /**
   * The backslash only escapes Kotlin's template sign, so the stored key is literally "$email";
   * this is also how the other four dollar-prefixed names below are written.
   */
  const val email = "\$email"
  const val firstName = "\$first_name"
  const val lastName = "\$last_name"
  const val name = "\$name"
  const val phone = "\$phone"
  const val gender = "Gender"
  const val guid = "Guid"
  const val birthday = "Birthday"
  const val age = "Age"
  const val registrationZipcode = "Registration Zipcode"
  const val registrationCity = "Registration City"
  const val registrationState = "Registration State"
  const val registrationCountry = "Registration Country"
  const val registrationAddress = "Registration Address"
  const val gpsZipcode = "GPS Zipcode"
  const val gpsCity = "GPS City"
  const val gpsState = "GPS State"
  const val gpsCountry = "GPS Country"
  const val alcoholContent = "Alcohol Content"
  const val tobaccoContent = "Tobacco Content"
  const val lotteryContent = "Lottery Content"
  const val allowNotifications = "Allow Notifications"
  const val allowEmail = "Allow Email"
  const val allowTextMessages = "Allow Text Messages"
  const val lastSeenPlatform = "Last Seen Platform"
}
