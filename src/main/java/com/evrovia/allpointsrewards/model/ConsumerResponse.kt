/*
 * Holds the error code, error message, success flag and message returned by a consumer update, all
 * as nullable strings.
 */
package com.evrovia.allpointsrewards.model

data class ConsumerResponse(override val ErrorCode: String?,
                              override val ErrorMessage: String?,
                              override val Success: String?,
                              override val Message: String?) : OniSuccessFailInterface {
}
