/*
 * Holds a debounce interval in seconds from a notification reply, and the interval may be absent.
 */
package com.evrovia.allpointsrewards.model

data class NotificationResponse(
        val DebounceSeconds: Long?
)
