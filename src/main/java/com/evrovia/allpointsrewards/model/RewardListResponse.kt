package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Rewards grouped by type; each type holds its name and its list of rewards.
 */
class RewardListResponse(
        override val ErrorCode: String?,
        override val ErrorMessage: String?,
        @SerializedName("RewardType") val rewardType: List<RewardListType?>?
) : OniErrorInterface

class RewardListType(
        @SerializedName("TypeName") val typeName: String?,
        @SerializedName("RewardList") val rewardList: RewardList?
)

class RewardList(
        @SerializedName("Reward") val reward: List<RewardDetails?>?
)
