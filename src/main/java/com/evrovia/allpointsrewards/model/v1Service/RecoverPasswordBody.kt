/*
 * Request body for password recovery, carrying a retailer id and email.
 */
package com.evrovia.allpointsrewards.model.v1Service

data class RecoverPasswordBody(
    val appRetailerId: Int,
    val email: String
)
