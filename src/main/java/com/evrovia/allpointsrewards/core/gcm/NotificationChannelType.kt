/*
 * Pairs each notification channel id with its visible name, read by NotificationHelper when it
 * registers the channel.
 */
package com.evrovia.allpointsrewards.core.gcm

enum class NotificationChannelType(private val channelId: String, private val channelName: String) {
    DEFAULT("default", "Notifications"),
    VOLTAGE_CUP("Voltage Cup", "Voltage Cup");

    fun getChannelId(): String {
        return channelId
    }

    fun getChannelName(): String {
        return channelName
    }
}
