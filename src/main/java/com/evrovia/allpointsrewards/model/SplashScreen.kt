package com.evrovia.allpointsrewards.model

/**
 * ErrorCode and ErrorMessage implement OniErrorInterface; QuitApp and ShowMessage are the only
 * non-nullable fields here.
 */
data class SplashScreen(
    val GenSidebarImg: String?,
    val GenWelcomeImg: String?,
    val GenDashboardImg: String?,
    val CountInfo: ArrayList<CountInfoList>?,
    val InAppNotification: ArrayList<InAppNotification>?,
    val MarketVersion: String?,
    val MessageToUser: String?,
    val QuitApp: Boolean,
    val ShowMessage: Boolean,
    override val ErrorCode: String?,
    override val ErrorMessage: String?,
    val Environment: String?,
    val IsPushNotificationOn: Boolean?
) : OniErrorInterface
