/*
 * Describes one reward entry read from JSON, with every field an optional string bound to its key
 * by @SerializedName, so a response that omits a key yields null for that field.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * earnStatus and rewardTypeId stay raw strings; nothing here checks them against a fixed set of
 * values.
 */
data class RewardItem

(

    @SerializedName("EarnedRewardId") val earnedRewardId: String?=null,
    @SerializedName("RewardId") val rewardId: String?=null,
    @SerializedName("RewardOffer") val rewardOffer: String?=null,
    @SerializedName("RewardTitle") val rewardTitle: String?=null,
    @SerializedName("RewardTypeId") val rewardTypeId: String?=null,
    @SerializedName("EarnStatus") val earnStatus: String?=null,
    @SerializedName("EarnStatusMessage") val earnStatusMessage: String?=null,
    @SerializedName("RewardTypeName") val rewardTypeName: String?=null,
    @SerializedName("RewardImage") val rewardImage: String?=null,
    @SerializedName("LoyaltyConsumerId") val loyaltyConsumerId: String?=null,
    @SerializedName("Service") val service: String?=null
)
