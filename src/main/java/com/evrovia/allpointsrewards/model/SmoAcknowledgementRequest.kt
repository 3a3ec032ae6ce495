/*
 * Gson payload whose Kotlin property names map to the JSON keys given by @SerializedName; every
 * field defaults to null, so callers set only what applies.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Any fields StaticData declares are serialized by Gson along with these; the coordinates and
 * accuracy are Strings, not numbers.
 */
data class SmoAcknowledgementRequest(
    @SerializedName("GPSAccuracyInFeet")
    val accuracy: String? = null,
    @SerializedName("SocialMediaType")
    val socialMediaType: String? = null,
    @SerializedName("ShareFeatureType")
    val shareFeatureType: String? = null,
    @SerializedName("DealRewardPlaceId")
    val dealRewardPlaceId: String? = null,
    @SerializedName("PlaceId")
    val placeId: String? = null,
    @SerializedName("Latitude")
    val latitude: String? = null,
    @SerializedName("Longitude")
    val longitude: String? = null
) : StaticData()
