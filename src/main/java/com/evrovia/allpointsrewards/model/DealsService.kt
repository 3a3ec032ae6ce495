/*
 * Retrofit interface for the deals backend. Each method POSTs a JSON body to an absolute URL,
 * which Retrofit uses in place of any base URL. Each returns an RxJava Single that emits the
 * parsed response.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * With Retrofit's RxJava adapter, a request is sent only when the returned Single is subscribed.
 */
interface DealsService {

    @Headers("Content-Type: application/json")
    @POST(value = "https://api.deals-backend.example/DealsService.svc/GetDealsByPlaceID")
    fun getDealsByPlaceId(@Body body: GetDealsByPlaceIdBody): Single<DealsResponse>

    @Headers("Content-Type: application/json")
    @POST(value = "https://api.deals-backend.example/DealsService.svc/GetDealsByCategory")
    fun getDealsByCategory(@Body body: GetDealsByCategoryBody): Single<DealsByCategoryResponse>

    /**
     * The master category list uses the same request body type as the category deal lookup.
     */
    @Headers("Content-Type: application/json")
    @POST(value = "https://api.deals-backend.example/DealsService.svc/GetMasterCategories")
    fun getMasterCategories(@Body body: GetDealsByCategoryBody): Single<MasterCategoriesResponse>
}
