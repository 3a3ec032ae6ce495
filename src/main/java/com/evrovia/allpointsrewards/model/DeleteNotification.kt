/*
 * Result of deleting a notification: Message and Success strings plus the error fields required by
 * OniErrorInterface.
 */
package com.evrovia.allpointsrewards.model

data class DeleteNotification(

        val Message: String?,

        override val ErrorMessage: String?,

        override val ErrorCode: String?,

        val Success: String?

) : OniErrorInterface
