/*
 * Body sent by checkInPlace: place ID, coordinates and GPS accuracy, all as strings.
 */
package com.evrovia.allpointsrewards.model

data class CheckInPlaceBody(val placeId: String, val latitude: String, val longitude: String,
                            val gpsAccuracyInFeet: String) : StaticData()
