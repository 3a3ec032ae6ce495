/*
 * Gson model holding the Error object parsed from the JSON key Error.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class ActivateStorePumpResponse(
    @SerializedName("Error") val error: Error
)
