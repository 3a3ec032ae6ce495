/*
 * Groups the login, retailer, device, OS, app version, distance and location values for a
 * dashboard notifications request, plus its target URL and response class name.
 */
package com.evrovia.allpointsrewards.model

data class GetDashboardNotificationsPostBody(
    val LoginId: String?,
    val OSResolutionType: String,
    val requestUrl: String,
    val responseClassName: String,
    val AppRetailerId: String?,
    val AppVersion: String,
    val DeviceId: String,
    val Miles: String,
    val ModelNumber: String,
    val OSVersion: String,
    val OSType: String,
    val Latitude: String,
    val Longitude: String
)
