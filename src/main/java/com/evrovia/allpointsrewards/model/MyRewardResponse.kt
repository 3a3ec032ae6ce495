/*
 * Wraps the reward items of a reply, which Gson reads from the RewardItems key, together with the
 * reply's error fields.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class MyRewardResponse(
        @SerializedName("RewardItems") val rewardItems: List<RewardItem>?,
        override val ErrorCode: String?,
        override val ErrorMessage: String?
) : OniErrorInterface
