/*
 * Request and reply shape for a consumer record, sent as the body of postConsumer and putConsumer,
 * with the consumer's notification and restriction settings carried alongside the profile fields.
 */
package com.evrovia.allpointsrewards.model.v1Service

/**
 * Every property is nullable and defaults to null, so a caller names only the fields it means to
 * send.
 */
data class ConsumerBody(
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val birthDate: String? = null,
    val cellNumber: String? = null,
    val city: String? = null,
    val country: String? = null,
    val email: String? = null,
    val firstName: String? = null,
    val guid: String? = null,
    val id: Int? = null,
    val lastName: String? = null,
    val loginId: Int? = null,
    val consumerId: Int? = null,
    val newEmail: String? = null,
    val password: String? = null,
    val phone: String? = null,
    val postalCode: String? = null,
    val userName: String? = null,
    val sex: String? = null,
    val state: String? = null,
    val statusTypeId: Int? = null,

    val restrictionSettings: List<RestrictionSetting>?  = null,
    val alertSettings: List<NotificationSetting>? = null
)
