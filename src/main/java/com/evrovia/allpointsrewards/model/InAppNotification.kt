/*
 * Holds one in-app notification as Gson parses it from JSON; every field is a mutable, nullable
 * String, including Count, so a key missing from the payload leaves that property null.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class InAppNotification(
    @SerializedName("Action") var action: String?,
    var ColorCode: String?,
    @SerializedName("Count") var count: String?,
    @SerializedName("EntityId") var entityId: String?,
    @SerializedName("HeaderText") var headerText: String?,
    var ImageIconUrl: String?,
    @SerializedName("InAppNotificationId") var inAppNotificationId: String?,
    @SerializedName("InfoText") var infoText: String?,
    @SerializedName("RewardInfoId") var rewardInfoId: String?,
    @SerializedName("NotificationType") var notificationType: String?,
    @SerializedName("Service") var service: String?
)
