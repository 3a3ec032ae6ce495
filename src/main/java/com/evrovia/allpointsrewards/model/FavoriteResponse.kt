/*
 * Holds the reply to a favourite request: Message, ErrorMessage, ErrorCode and a nullable Success
 * flag, each mapped to its JSON key.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class FavoriteResponse(
    @SerializedName("Message") val message: String?,
    @SerializedName("ErrorMessage") val errorMessage: String?,
    @SerializedName("ErrorCode") val errorCode: String?,
    @SerializedName("Success") val success: Boolean?
)
