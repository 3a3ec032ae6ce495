/*
 * Request body carrying one device token, also extending StaticData.
 */
package com.evrovia.allpointsrewards.model

internal data class SendNotificationTokenBody (val DeviceToken: String): StaticData()
