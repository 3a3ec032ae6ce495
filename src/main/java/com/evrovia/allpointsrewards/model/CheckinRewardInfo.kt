/*
 * Reward details nested in CheckInPlaceResponse as rewardInfo, holding retailer and reward IDs.
 */
package com.evrovia.allpointsrewards.model

data class CheckinRewardInfo(val programRetailerId: String?,
                             val programRetailerName: String?,
                             val rewardId: String?,
                             val earnedRewardId: String?)
