/*
 * Declares two Retrofit POST calls that each send a ConsumerRequest as the body. The absolute URLs
 * override any base URL. Each call returns a Single that emits one parsed response or an error.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface ConsumerService {
    @POST("https://ws.loyalty-service.example/ConsumerService.svc/ConsumerUpdate")
    fun updateConsumer(@Body request: ConsumerRequest): Single<ConsumerResponse>

    @POST("https://ws.loyalty-service.example/ConsumerService.svc/ConsumerDetails")
    fun getConsumerDetails(@Body request: ConsumerRequest): Single<ConsumerDetailResponse>
}
