/*
 * Retrofit call fetching Tokens from zipline/tokens with a caller-supplied Authorization header.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Header

interface Api2ZiplineService {
    @GET("zipline/tokens")
    fun getZiplineTokens(@Header("Authorization") authHeader: String): Single<Tokens>
}
