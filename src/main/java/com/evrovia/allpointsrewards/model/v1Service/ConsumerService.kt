/*
 * Retrofit interface for consumer profile and settings calls, each returning an RxJava Single that
 * emits one parsed reply or an error. Every method takes the Authorization header value from its
 * caller. Profile calls use absolute URLs, which Retrofit uses in place of its base URL, while
 * settings calls use relative paths resolved against that base URL. Methods after the create and
 * lookup calls address one consumer through the guid path segment.
 */
package com.evrovia.allpointsrewards.model.v1Service

import io.reactivex.Single
import retrofit2.Response

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ConsumerService {
    /**
     * The request carries no guid or query, so the Authorization value is its only per-user input.
     */
    @GET("https://api2.service.example/consumers")
    fun getConsumer(@Header("Authorization") auth: String): Single<ConsumerResponse>


    // Can be used to verify if user already exists: the status code answers, as a HEAD reply has
    // no body (Retrofit takes HEAD only with Void).
    @HEAD("https://api2.service.example/consumers")
    fun headConsumer(@Header("Authorization") auth: String,
                     @Query("email") email: String): Single<Response<Void>>

    /**
     * The whole ConsumerBody is serialized as the request body, and the reply is parsed into
     * ConsumerResponse.
     */
    @POST("https://api2.service.example/consumers")
    fun postConsumer(@Header("Authorization") auth: String,
                         @Body newConsumer: ConsumerBody): Single<ConsumerResponse>

    /**
     * The guid fills the {guid} segment of the URL, and the body carries the values to store.
     */
    @PUT("https://api2.service.example/consumers/{guid}")
    fun putConsumer(@Header("Authorization") auth: String,
                     @Path("guid") guid: String,
                     @Body params: ConsumerBody): Single<ConsumerResponse>

    /**
     * The header fixes Content-Type even though a GET sends no body.
     */
    @GET("consumers/{guid}/notificationsettings")
    @Headers("Content-Type: application/json")
    fun getNotificationSettings(@Header("Authorization") auth: String,
                 @Path("guid") guid: String): Single<List<NotificationSetting>>

    /**
     * The reply is read as a String, so the Retrofit instance needs a converter able to yield one.
     */
    @PUT("consumers/{guid}/notificationsettings")
    @Headers("Content-Type: application/json")
    fun putNotificationSettings(@Header("Authorization") auth: String,
                                @Path("guid") guid: String,
                                @Body notificationSettings: List<NotificationSetting>): Single<String>

    /**
     * Restriction counterpart of getNotificationSettings, on the same relative path pattern.
     */
    @GET("consumers/{guid}/restrictionsettings")
    @Headers("Content-Type: application/json")
    fun getRestrictionSettings(@Header("Authorization") auth: String,
                               @Path("guid") guid: String): Single<List<RestrictionSetting>>

    /**
     * Sends the whole list back, and its reply is read as a String like putNotificationSettings.
     */
    @PUT("consumers/{guid}/restrictionsettings")
    @Headers("Content-Type: application/json")
    fun putRestrictionSettings(@Header("Authorization") auth: String,
                               @Path("guid") guid: String,
                               @Body restrictionSettings: List<RestrictionSetting>
    ): Single<String>
}
