package com.evrovia.allpointsrewards.model

/**
 * The list is nullable, so "no notifications" may arrive as null or as empty.
 */
data class DashboardNotifications(
    val InAppNotification: ArrayList<InAppNotification>?
)
