/*
 * A Retrofit interface declaring three JSON POST claim endpoints, each returning a Single of
 * ClaimData. Every call takes the Authorization and X-LoginId headers plus a ClaimsPostBody, and
 * fills the URL path from its id arguments.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface ClaimsService {

    /**
     * For example, rewardId 12 and catalogId 7 post to rewards/12/items/7/claims, relative to the
     * Retrofit base URL.
     */
    @Headers("Content-Type: application/json")
    @POST("rewards/{rewardId}/items/{catalogId}/claims")
    fun postCatalogRewardClaim(
            @Header("Authorization")authorization: String?,
            @Header("X-LoginId")token: String?,
            @Body claimsPostBody: ClaimsPostBody?,
            @Path("rewardId") rewardId: String,
            @Path("catalogId") catalogId: String
    ): Single<ClaimData>

    @Headers("Content-Type: application/json")
    @POST("rewards/{rewardId}/claims")
    fun postRewardClaim(
            @Header("Authorization")authorization: String?,
            @Header("X-LoginId")token: String?,
            @Body claimsPostBody: ClaimsPostBody?,
            @Path("rewardId") rewardId: String
    ): Single<ClaimData>

    @Headers("Content-Type: application/json")
    @POST("deals/{dealId}/claims")
    fun postDealClaim(
            @Header("Authorization")authorization: String?,
            @Header("X-LoginId")token: String?,
            @Body claimsPostBody: ClaimsPostBody?,
            @Path("dealId") dealId: String
    ): Single<ClaimData>
}
