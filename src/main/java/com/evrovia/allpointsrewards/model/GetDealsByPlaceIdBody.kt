/*
 * Request body for deals at one place near a location.
 */
package com.evrovia.allpointsrewards.model

data class GetDealsByPlaceIdBody(
    val PlaceId: String?, val Latitude: String?, val Longitude: String?
) : StaticData()
