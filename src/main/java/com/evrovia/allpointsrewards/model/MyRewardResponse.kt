package com.evrovia.allpointsrewards.model

/**
 * RewardItems is nullable; error state comes from the OniErrorInterface fields.
 */
data class MyRewardResponse(
        val RewardItems: List<RewardItem>?,
        override val ErrorCode: String?,
        override val ErrorMessage: String?
) : OniErrorInterface
