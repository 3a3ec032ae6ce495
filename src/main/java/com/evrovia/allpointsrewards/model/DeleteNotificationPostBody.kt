/*
 * Request body for deleting an in-app notification. There is no @SerializedName, so the property
 * names are the JSON keys. LoginId and AppRetailerId may be null, and every other field is
 * required.
 */
package com.evrovia.allpointsrewards.model

@Suppress("ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ConstructorParameterNaming", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName", "ParameterName")
data class DeleteNotificationPostBody(

        val LoginId: String?,

        val OSType: String,

        val AppVersion: String,

        val AppRetailerId: String?,

        val DeviceId: String,

        val InAppNotificationId: String
)
