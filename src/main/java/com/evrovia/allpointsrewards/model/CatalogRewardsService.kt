/*
 * Retrofit interface for fetching one reward by id. The login is sent as the X-LoginId header, and
 * latitude, longitude and accuracy are sent as string query parameters. It returns a Single
 * holding the decoded CatalogRewardsResponse.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface CatalogRewardsService {
    @GET("rewards/{id}")
    fun getRewards(
        @Header("X-LoginId") login: String?,
        @Path("id") id: String,
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("accuracy") accuracy: String
    ): Single<CatalogRewardsResponse>
}
