package com.evrovia.allpointsrewards.model

/**
 * Does not implement OniErrorInterface. Every field, including Success, may be null.
 */
data class FavoriteResponse(
    val Message: String?,
    val ErrorMessage: String?,
    val ErrorCode: String?,
    val Success: Boolean?
)
