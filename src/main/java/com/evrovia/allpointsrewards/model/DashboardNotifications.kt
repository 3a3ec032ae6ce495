/*
 * Gson model holding the dashboard response's in-app notification list, possibly null.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class DashboardNotifications(
    @SerializedName("InAppNotification") val inAppNotification: ArrayList<InAppNotification>?
)
