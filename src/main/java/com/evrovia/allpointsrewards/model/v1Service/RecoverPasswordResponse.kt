/*
 * Reply to a password recovery request, with an optional server message.
 */
package com.evrovia.allpointsrewards.model.v1Service

data class RecoverPasswordResponse(
    val message: String?
)
