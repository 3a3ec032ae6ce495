/*
 * Carries the fields for consumer update and detail requests, posted as the JSON body by
 * ConsumerService. Every property is nullable and defaults to null, so a caller passes only the
 * fields a given call needs, by named arguments.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Gson uses property names as JSON keys, so the capitalised names here are the keys sent. Only
 * latitude and longitude carry SerializedName, which maps them to "Latitude" and "Longitude".
 */
data class ConsumerRequest (

    val AddressLine1: String? = null,
    val AddressLine2: String?  = null,
    val AlertType: String?  = null,
    val BirthDate: String?  = null,
    val CellNumber: String?  = null,
    val City: String?  = null,
    val Country: String?  = null,
    val EmailId: String?  = null,
    val FirstName: String?  = null,
    val LastName: String?  = null,
    val Password: String?  = null,
    val LoyaltyRFId: String?  = null,
    val Phone: String?  = null,
    val PostalCode: String?  = null,
    val Sex: String?  = null,
    val State: String?  = null,
    val URL: String?  = null,
    val AlertTypeList: ArrayList<AlertTypeList>?  = null,
    val RestrictedContents: RestrictedCategoryResponse?  = null,
    val NewPassword: String?  = null,
    val OldPassword: String?  = null,
    val DeviceToken: String?  = null,
    val RetailerId: String?  = null,

    @SerializedName("Latitude")
    val latitude: String? = null,

    @SerializedName("Longitude")
    val longitude: String? = null

) : StaticData()
