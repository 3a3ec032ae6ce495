/*
 * Holds the parsed dashboard response: device setting flags, the active program count, the
 * dashboard count list, a user message with a quitApp flag, and the server's ErrorCode and
 * ErrorMessage. Every field is nullable, so JSON keys that Gson does not find stay null.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class DashboardInformation(
    val IsMailingAddressRequired: Boolean?,
    val IsGPSOn: Boolean?,
    val IsBatterySavingOn: Boolean?,
    val IsHighAccuracyOn: Boolean?,
    val ActiveProgramCount: Int?,
    @SerializedName("DashBoardCounts") val dashBoardCounts: ArrayList<DashboardCount>?,
    @SerializedName("MessageToUser") val messageToUser: String?,
    @SerializedName("QuitApp") val quitApp: Boolean?,
    val ShowMessage: Boolean?,
    val ErrorCode: String?,
    val ErrorMessage: String?,
    val Environment: String?,
    val IsPushNotificationOn: Boolean?
)
