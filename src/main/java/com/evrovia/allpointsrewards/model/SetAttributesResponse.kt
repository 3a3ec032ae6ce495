/*
 * Gson model for an attribute-update reply; @field:SerializedName puts the JSON names on the
 * backing fields, and every parameter has a default, so missing keys fall back to null or false.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class SetAttributesResponse(

    @field:SerializedName("ErrorCode")
    val errorCode: String? = null,

    @field:SerializedName("ErrorMessage")
    val errorMessage: String? = null,

    @field:SerializedName("Message")
    val message: String? = null,

    @field:SerializedName("TimeInterval")
    val timeInterval: String? = null,

    @field:SerializedName("IsPushNotificationOn")
    val isPushNotificationOn: Boolean = false
)
