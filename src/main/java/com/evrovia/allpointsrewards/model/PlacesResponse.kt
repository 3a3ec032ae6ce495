package com.evrovia.allpointsrewards.model

/**
 * Null defaults let a response missing any key still construct.
 */
data class PlacesResponse(
    override val ErrorCode: String? = null,
    override val ErrorMessage: String? = null,
    val response: ModelResponse? = null,
    val CityCenter: CityCenter? = null,
    val Places: List<PlaceDetailsResponse>? = null
): OniErrorInterface
