/*
 * Holds the fields of a claim request; Gson writes the annotated properties under their
 * capitalized JSON keys, while responseClassName and requestUrl keep their property names.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class ClaimItemRequest(
        @SerializedName("DealId")
        val dealId: String?,
        @SerializedName("GPSAccuracyInFeet")
        val gpsAccuracyInFeet: String?,
        @SerializedName("RewardId")
        val rewardId: String?,
        @SerializedName("RewardEarnedId")
        val rewardEarnedId: String?,
        val responseClassName: String?,
        val requestUrl: String?,
        @SerializedName("Latitude")
        val latitude: String?,
        @SerializedName("Longitude")
        val longitude: String?
): StaticData()
