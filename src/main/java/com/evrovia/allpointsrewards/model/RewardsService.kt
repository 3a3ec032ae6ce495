package com.evrovia.allpointsrewards.model

import b.b.w
import f.c.Body
import f.c.Headers
import f.c.POST

interface RewardsService {

    /**
     * Both calls post JSON bodies to full URLs, unlike the relative path in RewardsDetailsService.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/RewardsService.svc/GetRewardListByPlaceId")
    fun getRewardListByPlaceId(@Body reward: GetRewardListByPlaceIdBody): w<RewardListResponse?>


    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/RewardsService.svc/GetRewards")
    fun getRewards(@Body getRewardsBody: GetRewardsBody): w<MyRewardResponse?>
}
