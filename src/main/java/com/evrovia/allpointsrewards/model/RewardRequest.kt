/*
 * Builds the JSON body for reward calls. Every named field defaults to null, so a caller sets only
 * the identifiers a given request needs, and @SerializedName supplies the server's key casing.
 * retailerValue is not a property here and goes to the StaticData constructor.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/**
 * When retailerValue is omitted, its default reads
 * AllPointRewardsApplication.instance.retailerValue on each construction, so the application
 * instance must already be available; passing any argument, including null, skips that lookup.
 */
class RewardRequest
   (


    @SerializedName("RewardId")
    val rewardId: String? = null,
    @SerializedName("InfoId")
    val infoId: String? = null,
    @SerializedName("LoyaltyConsumerId")
    val loyaltyConsumerId: String? = null,
    @SerializedName("BrandedApp_Id")
    val brandedApp_Id: String? = null,
    @SerializedName("PlaceId")
    val placeId: String? = null,
    @SerializedName("ProductId")
    val productId: String? = null,
    @SerializedName("DeviceLatitude")
    val deviceLatitude: String? = null,
    @SerializedName("DeviceLongitude")
    val deviceLongitude: String? = null,
    @SerializedName("GPSAccuracyInFeet")
    val gpsAccuracyInFeet: String? = null,
    @SerializedName("ProgramRetailerId")
    val programRetailerId: String? = null,
    @SerializedName("RewardEarnedId")
    val rewardEarnedId: String? = null,
    @SerializedName("Latitude")
    val latitude: String? = null,
    @SerializedName("Longitude")
    val longitude: String? = null,
    @SerializedName("RewardType")
    val rewardType: String? = null,
    @SerializedName("AppId")
    val appId: String? = null,
    retailerValue: String? = AllPointRewardsApplication.instance.retailerValue
) : StaticData(retailerValue = retailerValue)
