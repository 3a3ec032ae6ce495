/*
 * Result holder with a message, error details and a success flag; every field is nullable.
 */
package com.evrovia.allpointsrewards.model

data class SetFavorite(
    val Message: String?,
    val ErrorMessage: String?,
    val ErrorCode: String?,
    val Success: Boolean?
)
