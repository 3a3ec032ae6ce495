/*
 * Gson model mapping the JSON keys AlertName, AlertTypeId and AlertValue to nullable strings.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class AlertTypeList(
    @SerializedName("AlertName") val alertName: String?,
    @SerializedName("AlertTypeId") val alertTypeId: String?,
    @SerializedName("AlertValue") val alertValue: String?
)
