/*
 * Declares a Retrofit POST that sends a DealsDetailsRequestBody as JSON to the GetChildDealDetails
 * endpoint and emits one DealDetailsResponse as a Single.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface GetChildDealDetailsService {
    @Headers(value = ["Content-Type: application/json"])
    @POST(value = "https://api.rewards.example/DealsService.svc/GetChildDealDetails")
    fun childDealDetailsRequest(@Body body: DealsDetailsRequestBody): Single<DealDetailsResponse>
}
