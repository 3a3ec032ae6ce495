/*
 * Carries a nullable reward id plus latitude and longitude as strings.
 */
package com.evrovia.allpointsrewards.model

data class GetPlacesByRewardIdBody (
        val RewardId : String?,
        val Latitude : String?,
        val Longitude : String?) : StaticData()
