package com.evrovia.allpointsrewards.model

/**
 * Both coordinates default to null, so the body can be built without a location.
 */
data class GetFavoriteDealsBody(
    val Latitude: String? = null, val Longitude: String? = null
) : StaticData()
