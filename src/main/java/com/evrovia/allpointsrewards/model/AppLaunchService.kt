/*
 * Retrofit call that POSTs a DashboardInformationBody as JSON to an absolute AppLaunch URL and
 * emits the SplashScreen reply once.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface AppLaunchService {
    @Headers("Content-Type: application/json")
    @POST("https://ws.loyalty-service.example/ComponentsService.svc/AppLaunch")
    fun postAppLaunch(@Body body: DashboardInformationBody): Single<SplashScreen>
}
