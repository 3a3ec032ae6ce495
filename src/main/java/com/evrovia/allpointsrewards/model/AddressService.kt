/*
 * Retrofit interface that fetches AddressData from an absolute geocoding URL as a Single,
 * filtering by address or components, with a required key.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface AddressService {
    @GET("https://maps.googleapis.com/maps/api/geocode/json")
    fun getAddress(@Query("address") address: String? = null,
                   @Query("components") components: String? = null,
                   @Query("key") key: String
    ): Single<AddressData>
}
