/*
 * Gson model for a reward-summary reply: a list of summaries, two loyalty flags and default tags,
 * with the error code and message exposed through OniErrorInterface; every field is nullable.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class RewardSummaryResponse (
    override val ErrorCode: String?, override val ErrorMessage: String?,
    val DefaultTags: DefaultTags?,
    @SerializedName("RewardSummary") val rewardSummary: ArrayList<RewardSummary>?,
    @SerializedName("IsLoyaltyProgramPresent") val isLoyaltyProgramPresent: Boolean?,
    @SerializedName("IsLoyaltyIDAdded") val isLoyaltyIDAdded: Boolean?
) : OniErrorInterface
