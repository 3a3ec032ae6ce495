/*
 * Answers yes or no for one notification or restriction type by searching a settings list.
 */
@file:JvmName("ConsumerServiceKt")

package com.evrovia.allpointsrewards.model.v1Service

fun List<NotificationSetting>.findStatus(type: NotificationType): Boolean {
    // The first title match wins, and a missing entry or null status gives false, so no "Email"
    // entry means false.
    val setting = firstOrNull { it.title == type.value }
    return setting?.status ?: false
}

fun List<RestrictionSetting>.findRestrictions(type: RestrictionType): Boolean {
    val setting = firstOrNull { it.name == type.value }
    return setting?.isRestricted ?: false
}
