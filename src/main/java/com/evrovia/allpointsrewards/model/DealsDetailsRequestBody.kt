/*
 * Request body for one deal's details: device position and GPS accuracy, plus a second
 * latitude/longitude pair, all as nullable strings.
 */
package com.evrovia.allpointsrewards.model

data class DealsDetailsRequestBody(val DealId: String?,
                                   val GPSAccuracyInFeet: String?,
                                   val DeviceLatitude: String?,
                                   val DeviceLongitude: String?,
                                   val Latitude: String?,
                                   val Longitude: String?
) : StaticData()
