/*
 * Retrofit interface that posts a JSON request body and emits the parsed dashboard notifications
 * once through an RxJava Single.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface DashboardNotificationsService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.backend.example/ComponentsService.svc/GetDashBoardNotifications")
    fun postDashboardNotifications(@Body postBody: GetDashboardNotificationsPostBody): Single<DashboardNotifications>
}
