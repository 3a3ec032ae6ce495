/*
 * Gson fills this class from JSON, with most keys matching property names and three renamed by
 * @SerializedName. It meets OniErrorInterface by overriding ErrorCode and ErrorMessage.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * quitApp and ShowMessage are non-null Booleans, unlike the nullable IsPushNotificationOn.
 */
data class SplashScreen(
    val GenSidebarImg: String?,
    val GenWelcomeImg: String?,
    val GenDashboardImg: String?,
    val CountInfo: ArrayList<CountInfoList>?,
    @SerializedName("InAppNotification") val inAppNotification: ArrayList<InAppNotification>?,
    val MarketVersion: String?,
    @SerializedName("MessageToUser") val messageToUser: String?,
    @SerializedName("QuitApp") val quitApp: Boolean,
    val ShowMessage: Boolean,
    override val ErrorCode: String?,
    override val ErrorMessage: String?,
    val Environment: String?,
    val IsPushNotificationOn: Boolean?
) : OniErrorInterface
