/*
 * Declares a Retrofit call that posts a RewardDetailsRequestBody as JSON and emits one
 * RewardDetails through an RxJava Single.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface GetRewardDetailsService {
    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/RewardsService.svc/GetRewardDetails")
    fun rewardDetailsRequest(@Body body: RewardDetailsRequestBody): Single<RewardDetails>
}
