/*
 * Location body for favorite deals; Gson uses the keys Latitude and Longitude, and both default to
 * null.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class GetFavoriteDealsBody(
    @SerializedName("Latitude") val latitude: String? = null, @SerializedName("Longitude") val longitude: String? = null
) : StaticData()
