/*
 * Holds a consumer's profile, alert settings, restricted contents and error fields, all nullable,
 * and copies them into a ConsumerRequest. Every constructor parameter defaults to null, so an
 * instance with only some fields set is still valid. The extension passes 21 of the 25 fields and
 * leaves out DeviceToken, Guid, ErrorCode and ErrorMessage.
 */
package com.evrovia.allpointsrewards.model

/**
 * DeviceToken is the only var, so it can be set after construction while every other field stays
 * fixed.
 */
data class ConsumerDetailResponse(
    val AddressLine1: String? = null,
    val AddressLine2: String? = null,
    val AlertType: String? = null,
    val BirthDate: String? = null,
    val CellNumber: String? = null,
    val City: String? = null,
    val Country: String? = null,
    val EmailId: String? = null,
    val FirstName: String? = null,
    val LastName: String? = null,
    val Password: String? = null,
    val LoyaltyRFId: String? = null,
    val Phone: String? = null,
    val PostalCode: String? = null,
    val Sex: String? = null,
    val State: String? = null,
    val URL: String? = null,
    val AlertTypeList: ArrayList<AlertTypeList>? = null,
    val RestrictedContents: RestrictedCategoryResponse? = null,
    val NewPassword: String? = null,
    val OldPassword: String? = null,
    var DeviceToken: String? = null,
    val Guid: String? = null,
    val ErrorCode: String? = null,
    val ErrorMessage: String? = null
)

/**
 * Each value is passed by name, so renaming a parameter in either class breaks compilation here
 * instead of shifting arguments.
 */
fun ConsumerDetailResponse.toConsumerRequest() = ConsumerRequest(
    AddressLine1 = AddressLine1,
    AddressLine2 = AddressLine2,
    AlertType = AlertType,
    BirthDate = BirthDate,
    CellNumber = CellNumber,
    City = City,
    Country = Country,
    EmailId = EmailId,
    FirstName = FirstName,
    LastName = LastName,
    Password = Password,
    LoyaltyRFId = LoyaltyRFId,
    Phone = Phone,
    PostalCode = PostalCode,
    Sex = Sex,
    State = State,
    URL = URL,
    AlertTypeList = AlertTypeList,
    RestrictedContents = RestrictedContents,
    NewPassword = NewPassword,
    OldPassword = OldPassword
)
