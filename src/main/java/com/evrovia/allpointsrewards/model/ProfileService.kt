/*
 * Retrofit declaration of one absolute-URL POST that sends a ProfilePostBody and emits the parsed
 * ProfileData once.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface ProfileService {

    @POST("https://ws.loyalty-api.example/ConsumerService.svc/GetProfileDetails")
    fun postProfile(@Body postBody: ProfilePostBody): Single<ProfileData>
}
