package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface AutocompleteService {
    /**
     * The absolute URL bypasses the base URL, like the geocoding call in AddressService.
     */
    @GET("https://maps.googleapis.com/maps/api/place/autocomplete/json")
    fun getAutocomplete(@Query("input") input: String,
                        @Query("key") key: String
    ): Single<PlaceAutocompleteData>
}
