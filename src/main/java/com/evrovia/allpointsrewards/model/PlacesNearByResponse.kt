/*
 * Carries nearby check-in places and a city-center string, plus error code and message from
 * OniErrorInterface.
 */
package com.evrovia.allpointsrewards.model

data class PlacesNearByResponse(
    val Places: List<CheckInPlace>?,
    val CityCenter: String?,
    override val ErrorMessage: String?,
    override val ErrorCode: String?
) : OniErrorInterface
