/*
 * Holds one earned reward's ids, name, retailer id and expiry date, all as nullable strings.
 */
package com.evrovia.allpointsrewards.model

data class EarnedRewards(
    val rewardId: String?, val rewardEarnedId: String?, val rewardExpiryDate: String?,
    val rewardName: String?, val retailerId: String?
)
