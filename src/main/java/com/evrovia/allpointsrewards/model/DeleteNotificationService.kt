/*
 * Retrofit interface that POSTs the deletion body as JSON and returns a Single with the parsed
 * DeleteNotification.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface DeleteNotificationService {

    @Headers("Content-Type: application/json")
    @POST(value = "https://api.deals-backend.example/ComponentsService.svc/DeleteNotification")
    fun postDeleteNotification(@Body body: DeleteNotificationPostBody): Single<DeleteNotification>
}
