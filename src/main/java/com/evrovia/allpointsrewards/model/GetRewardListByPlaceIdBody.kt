/*
 * Carries a nullable place id with latitude and longitude as strings.
 */
package com.evrovia.allpointsrewards.model

data class GetRewardListByPlaceIdBody (
        val PlaceId : String?,
        val Latitude : String?,
        val Longitude : String?) : StaticData()
