package com.evrovia.allpointsrewards.model

/**
 * Every field is nullable and mutable, so readers must handle missing values.
 */
data class InAppNotification(
    var Action: String?,
    var ColorCode: String?,
    var Count: String?,
    var EntityId: String?,
    var HeaderText: String?,
    var ImageIconUrl: String?,
    var InAppNotificationId: String?,
    var InfoText: String?,
    var RewardInfoId: String?,
    var NotificationType: String?,
    var Service: String?
)
