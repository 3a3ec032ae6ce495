/*
 * Holds one consumer's profile, contact, location, notification and loyalty data in a single
 * immutable value, alongside error code and message fields.
 */
package com.evrovia.allpointsrewards.model.v1Service

/**
 * Every property is nullable, so callers must handle null for each one. Only restrictionSettings
 * and alertSettings have defaults and can be omitted when constructing. All other arguments must
 * be passed, even if null. As a data class, equality and copy cover every listed property.
 */
data class ConsumerResponse(
    val addressLine1: String?,
    val addressLine2: String?,
    val answer: String?,
    val appRetailerId: Int?,
    val auditLoginId: Int?,
    val loginId: Int?,
    val consumerId: Int?,
    val authKey: String?,
    val birthDate: String?,
    val cellNumber: String?,
    val city: String?,
    val country: String?,
    val deviceId: String?,
    val email: String?,
    val errorCode: String?,
    val errorMessage: String?,
    val faxNumber: String?,
    val firstName: String?,
    val guid: String?,
    val id: Int?,
    val isLoyaltyConsumer: Boolean?,
    val isReceive3RdPartyOffers: Boolean?,
    val isReceiveOutsiteOffers: Boolean?,
    val isUseDst: Boolean?,
    val lastName: String?,
    val latitude: Double?,
    val longitude: Double?,
    val loyaltyRfId: String?,
    val osType: String?,
    val password: String?,
    val phone: String?,
    val postalCode: String?,
    val profileCompletedPercentage: Double?,
    val securityQuestionId: Int?,
    val sex: String?,
    val state: String?,
    val statusTypeId: Int?,
    val timeZone: String?,
    val url: String?,
    val restrictionSettings: List<RestrictionSetting>? = null,
    val alertSettings: List<NotificationSetting>? = null
)
