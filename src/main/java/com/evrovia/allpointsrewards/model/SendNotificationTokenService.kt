/*
 * Module-internal Retrofit interface that posts a SendNotificationTokenBody as JSON to an absolute
 * service URL and emits the parsed SendNotificationTokenResponse as a single RxJava value.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface SendNotificationTokenService {
    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/ComponentsService.svc/SendNotificationToken")
    fun postSendNotificationToken(@Body getSendNotificationTokenBody:
                                  SendNotificationTokenBody): Single<SendNotificationTokenResponse>
}
