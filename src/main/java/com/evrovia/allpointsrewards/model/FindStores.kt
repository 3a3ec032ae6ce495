/*
 * Holds the parameters of a store search: a merchant ID, a range and the source latitude and
 * longitude.
 */
package com.evrovia.allpointsrewards.model

data class FindStores(
    val MerchantID: String,
    val RangeMiles: Double,
    val SourceLatitude: Double,
    val SourceLongitude: Double
)
