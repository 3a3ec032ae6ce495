/*
 * Holds the reward, consumer, app and location identifiers for a reward-details request as
 * nullable strings; retailerValue is passed straight to StaticData and is not kept here.
 */
package com.evrovia.allpointsrewards.model

class RewardDetailsRequestBody (

    val RewardId: String?,
    val InfoId: String?,
    val LoyaltyConsumerId: String?,
    val BrandedApp_Id: String?,
    val DeviceLatitude: String?,
    val DeviceLongitude: String?,
    val GPSAccuracyInFeet: String?,
    val RewardEarnedId: String?,
    val Latitude: String?,
    val Longitude: String?,
    retailerValue: String?
) : StaticData(retailerValue = retailerValue)
