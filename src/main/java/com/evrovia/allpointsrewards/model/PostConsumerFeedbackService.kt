/*
 * Retrofit interface that POSTs a consumer-feedback body as JSON and returns a Single of
 * ConsumerFeedbackData; its body parameter is declared nullable.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface PostConsumerFeedbackService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.loyalty.example/ComponentsService.svc/SendConsumerFeedback")
    fun postFeedbackClaim(@Body body: ConsumerFeedbackPostBody?): Single<ConsumerFeedbackData>


}
