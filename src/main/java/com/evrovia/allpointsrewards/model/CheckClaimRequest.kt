/*
 * Request body carrying device and place coordinates, GPS accuracy and an entity type and ID; each
 * property is written under the PascalCase JSON key given by its Gson annotation.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Device and place coordinates are Doubles, while Latitude, Longitude and GPSAccuracyInFeet are
 * carried as strings.
 */
data class CheckClaimRequest(
		@SerializedName("DeviceLatitude") val deviceLatitude: Double?,
		@SerializedName("DeviceLongitude") val deviceLongitude: Double?,
		@SerializedName("GPSAccuracyInFeet") val gpsAccuracyInFeet: String?,
		@SerializedName("PlaceLatitude") val placeLatitude: Double?,
		@SerializedName("PlaceLongitude") val placeLongitude: Double?,
		@SerializedName("EntityType") val entityType: String?,
		@SerializedName("EntityID") val entityID: String?,
		@SerializedName("Latitude") val latitude: String?,
		@SerializedName("Longitude") val longitude: String?
) : StaticData()
