/*
 * Request body posted by the dashboard and app-launch calls; only LoginId and AppRetailerId may be
 * null, and every other field is a required string.
 */
package com.evrovia.allpointsrewards.model

data class DashboardInformationBody(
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
    val OSType: String)
