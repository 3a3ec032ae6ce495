/*
 * Request body for a store-radius check, pairing an entity's type and ID, the device's coordinates
 * and GPS accuracy in feet with a place's coordinates, every value as a String.
 */
package com.evrovia.allpointsrewards.model

data class IsDeviceWithinStoreRadiusBody(
    val EntityType: String,
    val EntityID: String,
    val DeviceLatitude: String,
    val DeviceLongitude: String,
    val GPSAccuracyInFeet: String,
    val PlaceLatitude: String,
    val PlaceLongitude: String
) : StaticData()
