/*
 * Request model for deal lookups: each filter, location and accuracy value is an optional string
 * that defaults to null, so a caller sets only what one lookup needs. Gson maps each property to
 * the capitalized JSON key in its @SerializedName.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Two position pairs are carried: the device's own latitude and longitude, and a separate
 * Latitude/Longitude pair. Every value, even the favorite flag, the coordinates and the GPS
 * accuracy in feet, is sent as a string.
 */
@Suppress("ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName")
data class DealsRequest(

        @SerializedName("CategoryId")
        val categoryId: String? = null,

        @SerializedName("PlaceId")
        val placeId: String? = null,

        @SerializedName("ProductId")
        val productId: String? = null,

        @SerializedName("DealId")
        val dealId: String? = null,

        @SerializedName("IsFavorite")
        val favorite: String? = null,

        @SerializedName("GPSAccuracyInFeet")
        val gpsAccuracyInFeet: String? = null,

        @SerializedName("DeviceLatitude")
        val deviceLatitude: String? = null,

        @SerializedName("DeviceLongitude")
        val deviceLongitude: String? = null,

        @SerializedName("Latitude")
        val latitude: String? = null,

        @SerializedName("Longitude")
        val longitude: String? = null
) : StaticData()
