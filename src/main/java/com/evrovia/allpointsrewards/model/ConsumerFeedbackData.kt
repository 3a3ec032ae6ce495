/*
 * Holds a message, a success flag and an error code and text, each nullable.
 */
package com.evrovia.allpointsrewards.model

data class ConsumerFeedbackData(
    val Message: String?,
    val ErrorMessage: String?,
    val ErrorCode: String?,
    val Success: Boolean?
)
