/*
 * Request model for the places calls, extending StaticData, where every field defaults to null so
 * a caller fills in only what one lookup needs.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class PlacesRequest(
    val CategoryId: String? = null,
    val SearchKeyWord: String? = null,
    val SubCategory: String? = null,
    val PlaceId: String? = null,
    val GooglePlaceId: String? = null,
    val GooglePlaceReferenceId: String? = null,
    val DealId: String? = null,
    val PartnerRetailerName: String? = null,
    val ProductId: String? = null,
    val RewardId: String? = null,
    val PlaceList: List<String>? = null,
    val GPSAccuracyInFeet: String? = null,
    val IsFavorite: String? = null,
    val Rating: String? = null,
    val responseClassName: String? = null,
    val requestUrl: String? = null,
    val isMyFavPlaces: String? = null,


    @SerializedName("Latitude") val latitude: String? = null,
    @SerializedName("Longitude") val longitude: String? = null

) : StaticData()
