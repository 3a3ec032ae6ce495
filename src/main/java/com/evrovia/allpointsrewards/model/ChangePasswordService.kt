/*
 * Retrofit interface for changing a consumer's password. It sends a PUT to
 * consumers/{guid}/password with a ChangePassword JSON body and returns a Single of the response
 * string.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

interface ChangePasswordService {
    @Headers("Content-Type: application/json")
    @PUT("consumers/{guid}/password")
    fun putPassword(
        @Header("Authorization") cookieManager: String,
        @Path("guid") guid: String,
        @Body password: ChangePassword
    ): Single<String>
}
