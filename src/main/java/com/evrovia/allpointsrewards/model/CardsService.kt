/*
 * Declares Retrofit endpoints to list, add and delete a consumer's cards, each returning an RxJava
 * Single that emits once or fails. Every call sends the Authorization and X-LoginId headers and
 * puts the consumer guid in the path.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CardsService {

    /**
     * Retrofit leaves out a null cardType query, so the list is filtered by type only when one is
     * passed.
     */
    @GET("Consumers/{guid}/cards")
    fun getCards(
        @Header("Authorization") apiKey: String,
        @Header("X-LoginId") loginId: String,
        @Path("guid") guid: String,
        @Query("appRetailerId") applicationID: String,
        @Query("cardType") cardType: String? = null
    ): Single<Array<CardData>>

    @Headers("Content-Type: application/json")
    @POST("Consumers/{guid}/cards")
    fun postCards(
        @Header("Authorization") apiKey: String,
        @Header("X-LoginId") loginId: String,
        @Path("guid") guid: String,
        @Body body: CardsPostBody
    ): Single<CardData>

    @Headers("Content-Type: application/json")
    @DELETE("Consumers/{guid}/cards/{number}")
    fun deleteCard(
        @Header("Authorization") apiKey: String,
        @Header("X-LoginId") loginId: String,
        @Path("guid") guid: String,
        @Path("number") cardNumber: String,
        @Query("cardType") cardType: String
    ): Single<String>
}
