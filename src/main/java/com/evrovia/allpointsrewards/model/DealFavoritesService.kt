/*
 * Retrofit interface for deal favorites: two calls fetch the featured and favorite deal lists, and
 * a third sets one deal's favorite state. Each call posts a JSON body and yields one result
 * through an RxJava Single.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface DealFavoritesService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.backend.example/DealsService.svc/GetFeaturedDeals")
    fun getFeaturedDeals(@Body postBody: GetFeaturedDealsBody): Single<FeaturedDealsResponse>

    @Headers("Content-Type: application/json")
    @POST("https://ws.backend.example/DealsService.svc/GetFavoriteDeals")
    fun getFavoriteDeals(@Body postBody: GetFavoriteDealsBody): Single<FavoriteDealsResponse>

    /**
     * Returns a SetFavorite result rather than a deal list.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.backend.example/DealsService.svc/SetDealFavorite")
    fun setDealFavorite(@Body postBody: SetFavoriteBody): Single<SetFavorite>

}
