package com.evrovia.allpointsrewards.model

import b.b.w
import f.c.Body
import f.c.Headers
import f.c.POST

internal interface SendNotificationTokenService {
    /**
     * Posts the token as JSON. Unlike the rewards services, the response type here is non-null.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/ComponentsService.svc/SendNotificationToken")
    fun postSendNotificationToken(@Body getSendNotificationTokenBody:
                                  SendNotificationTokenBody): w<SendNotificationTokenResponse>
}
