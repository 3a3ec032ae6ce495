/*
 * Reply model for places lookups whose fields all default to null, so absent JSON keys leave them
 * empty.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * The annotations map lowercase cityCenter and places to the JSON keys CityCenter and Places.
 */
data class PlacesResponse(
    override val ErrorCode: String? = null,
    override val ErrorMessage: String? = null,
    val response: ModelResponse? = null,
    @SerializedName("CityCenter") val cityCenter: CityCenter? = null,
    @SerializedName("Places") val places: List<PlaceDetailsResponse>? = null
): OniErrorInterface
