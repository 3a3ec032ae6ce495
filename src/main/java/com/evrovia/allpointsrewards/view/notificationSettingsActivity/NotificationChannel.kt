/*
 * Names three notification channels, each pairing an integer id with a display title.
 */
package com.evrovia.allpointsrewards.view.notificationSettingsActivity

enum class NotificationChannel(private val typeId: Int, val title: String) {
    TextMessage(1, "Text Message"),
    Email(2, "Email"),
    Notification(4, "Notifications")
}
