package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface CheckInService {

	/**
	 * Checks the user in to a place by providing placeId, latitude, longitude and gpsAccuracyInFeet.
	 */
	@Headers("Content-Type: application/json")
	@POST("https://api2.backend.example/checkins")
	fun checkInPlace(@Header("Authorization") authorization: String,
	                 @Body body: CheckInPlaceBody): Single<CheckInPlaceResponse>

	/**
	 * Fetches places near the user's location.
	 */
	@Headers("Content-Type: application/json")
	@POST("https://ws.backend.example/PlacesService.svc/PlacesNearBy")
	fun placesNearBy(@Body body: PlacesNearByBody): Single<PlacesNearByResponse>

	/**
	 * Checks whether the device is within the store's radius.
	 */
	@Headers("Content-Type: application/json")
	@POST("https://ws.backend.example/ComponentsService.svc/IsDeviceWithinStoreRadius")
	fun isDeviceWithinStoreRadius(@Body body: IsDeviceWithinStoreRadiusBody): Single<IsDeviceWithinStoreRadiusResponse>
}
