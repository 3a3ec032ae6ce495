/*
 * Reply to a token upload: a nullable success flag and message.
 */
package com.evrovia.allpointsrewards.model

internal data class SendNotificationTokenResponse(val Success: Boolean?, val Message: String?)
