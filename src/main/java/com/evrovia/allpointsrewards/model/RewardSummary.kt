/*
 * Holds a retailer's reward summary parsed from JSON, with its RewardInfo entries under the Info
 * key; a missing key leaves the list null, the count at 0 and isParsed false.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class RewardSummary(

    @SerializedName("Info")
    val rewardInfo: List<RewardInfo>?=null,
    @SerializedName("LoyaltyRFID")
    val loyaltyRFID: String?=null,
    @SerializedName("RetailerId")
    val retailerId: String?=null,
    @SerializedName("Parsed")
    val isParsed: Boolean=false,
    @SerializedName("RetailerName")
    val retailerName: String?=null,
    @SerializedName("TagImageURL")
    val tagImageURL: String?=null,
    @SerializedName("EarnedRewardCount")
    val earnedRewardCount: Int=0
)
