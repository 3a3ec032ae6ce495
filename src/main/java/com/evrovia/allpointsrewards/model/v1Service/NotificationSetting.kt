/*
 * One titled notification toggle, whose status is var and can be changed in place.
 */
package com.evrovia.allpointsrewards.model.v1Service

data class NotificationSetting(
    val description: String? = null,
    var status: Boolean?,
    val title: String?
)
