/*
 * Retrofit interface for the places service: each method serializes its body as JSON, POSTs it,
 * and returns a Single that emits the parsed reply or an error. The absolute @POST URLs take the
 * place of any base URL set on the Retrofit instance.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface PlacesService {

    /**
     * The reward-id and deal-id lookups share PlacesResponse as their reply type.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.loyalty.example/PlacesService.svc/GetPlacesByRewardId")
    fun getPlacesByRewardId(@Body body: GetPlacesByRewardIdBody): Single<PlacesResponse>

    @Headers("Content-Type: application/json")
    @POST("https://ws.loyalty.example/PlacesService.svc/GetPlacesByDealId")
    fun getPlacesByDealId(@Body body: GetPlacesByDealIdBody): Single<PlacesResponse>

    @Headers("Content-Type: application/json")
    @POST("https://ws.loyalty.example/PlacesService.svc/GetMasterCategories")
    fun getMasterCategories(@Body body: GetPlacesMasterCategoriesBody): Single<MasterCategoriesResponse>
    /**
     * Returns the same PlaceDetailsResponse type that PlacesResponse lists for each place.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.loyalty.example/PlacesService.svc/GetPlaceDetails")
    fun getPlaceDetails(@Body body: GetPlaceDetailsBody): Single<PlaceDetailsResponse>

}
