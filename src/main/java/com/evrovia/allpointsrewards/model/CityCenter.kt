package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * The centre of the searched city, sent by the server as {"Latitude", "Longitude"}.
 */
data class CityCenter(
    @SerializedName("Latitude") val latitude: Double = 0.0,
    @SerializedName("Longitude") val longitude: Double = 0.0
)
