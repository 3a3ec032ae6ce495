/*
 * Retrofit interface that posts JSON bodies to two absolute service URLs, each returning an RxJava
 * Single of a nullable response; absolute URLs bypass any configured base URL.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface RewardsService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/RewardsService.svc/GetRewardListByPlaceId")
    fun getRewardListByPlaceId(@Body reward: GetRewardListByPlaceIdBody): Single<RewardListResponse?>


    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/RewardsService.svc/GetRewards")
    fun getRewards(@Body getRewardsBody: GetRewardsBody): Single<MyRewardResponse?>
}
