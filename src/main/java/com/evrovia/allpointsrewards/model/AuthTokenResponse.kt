package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Destructured by position: error, pseudo card number, session id, token.
 */
data class AuthTokenResponse(
    @SerializedName("Error") val error: Error,
    @SerializedName("PseudoCardNumber") val pseudoCardNumber: PseudoCardNumber?,
    @SerializedName("SessionID") val sessionID: String,
    @SerializedName("Token") val token: String
)
