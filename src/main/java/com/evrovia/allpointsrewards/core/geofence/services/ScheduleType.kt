/*
 * Sync schedule kinds, parsed from tags by DatabaseSyncJobRegistry and used as its subscription
 * keys.
 */
package com.evrovia.allpointsrewards.core.geofence.services

internal enum class ScheduleType {
    Recurring,
    OneOff
}
