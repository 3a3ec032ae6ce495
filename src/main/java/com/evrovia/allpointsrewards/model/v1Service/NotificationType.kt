/*
 * Gives each notification kind the title text that findStatus compares against.
 */
package com.evrovia.allpointsrewards.model.v1Service

enum class NotificationType (val value: String) {
    EMAIL ("Email"),
    NOTIFICATIONS ("Notifications"),
    TEXT_MESSAGE ("Text Message")
}
