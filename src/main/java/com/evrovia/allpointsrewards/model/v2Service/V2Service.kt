package com.evrovia.allpointsrewards.model.v2Service

import com.evrovia.allpointsrewards.model.LatLng
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * The v2 places and deals endpoints, relative to the client's base URL.
 */
interface V2Service {
    @GET("places/nearby")
    fun getPlacesNearby(@Query("retailerId") retailerId: Int,
                        @Query("latitude") latitude: Double?,
                        @Query("longitude") longitude: Double?,
                        @Query("radius") radius: Double,
                        @Query("limit") limit: Int): Single<List<Place>>

    @GET("deals")
    fun getDeals(@Header("Authorization") authorization: String,
                 @Query("retailerId") retailerId: Int,
                 @Query("placeId") placeId: String,
                 @Query("categoryId") categoryId: String,
                 @Query("status") status: String): Single<List<Deal>>
}

/**
 * Places within radius meters of latlng, nearest first, at most limit of them.
 */
fun V2Service.getPlaces(retailerId: Int, latlng: LatLng, radius: Double, limit: Int): Single<List<Place>> =
        getPlacesNearby(retailerId, latlng.lat, latlng.lng, radius, limit)
