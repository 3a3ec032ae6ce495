package com.evrovia.allpointsrewards.model

import java.util.ArrayList

/**
 * All fields are nullable, so callers must handle any of them being absent from the response.
 */
data class DashboardInformation(
    val IsMailingAddressRequired: Boolean?,
    val IsGPSOn: Boolean?,
    val IsBatterySavingOn: Boolean?,
    val IsHighAccuracyOn: Boolean?,
    val ActiveProgramCount: Int?,
    val DashBoardCounts: ArrayList<DashboardCount>?,
    val MessageToUser: String?,
    val QuitApp: Boolean?,
    val ShowMessage: Boolean?,
    val ErrorCode: String?,
    val ErrorMessage: String?,
    val Environment: String?,
    val IsPushNotificationOn: Boolean?
)
