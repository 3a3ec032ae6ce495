/*
 * Reply to checkInPlace: check-in message and dialog button texts, reward points, seconds until
 * the next check-in, place details, reward info and earned rewards.
 */
package com.evrovia.allpointsrewards.model

/**
 * Every field is nullable, so any may be missing from the reply; errorCode and errorMessage
 * override OniErrorInterfaceForApi2, letting errors be read through that interface.
 */
data class CheckInPlaceResponse(val checkInMessage: String?,
                                val secondsToNextCheckIn: Int?,
                                val rewardPoints: Int?,
                                override val errorCode: String?,
                                override val errorMessage: String?,
                                val infoId: String?,
                                val leftButtonText: String?,
                                val messageHeader: String?,
                                val rightButtonText: String?,
                                val placeId: String?,
                                val redirectionScreen: Int?,
                                val placeName: String?,
                                val rewardInfo: CheckinRewardInfo?,
                                val earnedRewards: List<EarnedRewards>?,
                                val programRetailerName: String?) : OniErrorInterfaceForApi2
