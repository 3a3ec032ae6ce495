/*
 * Declares a Retrofit POST that sends a DealsDetailsRequestBody as JSON to the GetDealsDetails
 * endpoint and emits one DealDetailsResponse.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface GetDealsDetailsService {
    @Headers(value = ["Content-Type: application/json"])
    @POST(value = "https://api.rewards.example/DealsService.svc/GetDealsDetails")
    fun dealsDetailsRequest(@Body body: DealsDetailsRequestBody): Single<DealDetailsResponse>
}
