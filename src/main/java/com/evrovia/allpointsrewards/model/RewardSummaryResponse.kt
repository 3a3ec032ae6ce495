package com.evrovia.allpointsrewards.model

/**
 * Every field is nullable. The error code and message come through OniErrorInterface.
 */
data class RewardSummaryResponse (
    override val ErrorCode: String?, override val ErrorMessage: String?,
    val DefaultTags: DefaultTags?,
    val RewardSummary: ArrayList<RewardSummary>?,
    val IsLoyaltyProgramPresent: Boolean?,
    val IsLoyaltyIDAdded: Boolean?
) : OniErrorInterface
