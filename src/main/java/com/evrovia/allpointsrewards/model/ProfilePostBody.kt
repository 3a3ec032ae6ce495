/*
 * Request body that ProfileService.postProfile sends to ask for profile details; every field is a
 * nullable string.
 */
package com.evrovia.allpointsrewards.model

data class ProfilePostBody(
    val AppRetailerId: String?,
    val AppVersion: String?,
    val AuthKey: String?,
    val ConsumerId: String?,
    val DeviceId: String?,
    val Latitude: String?,
    val Longitude: String?,
    val LoginId: String?,
    val Miles: String?,
    val ModelNumber: String?,
    val OSVersion: String?,
    val OSType: String?
)
