/*
 * Sends the latitude, the longitude and the GPS accuracy in feet as strings, and extends
 * StaticData.
 */
package com.evrovia.allpointsrewards.model

data class PlacesNearByBody(
		val Latitude: String,
		val Longitude: String,
		val GPSAccuracyInFeet: String
) : StaticData()
