/*
 * Carries a deal id, retailer name and string coordinates, all nullable.
 */
package com.evrovia.allpointsrewards.model

data class GetPlacesByDealIdBody (
        val DealId : String?,
        val PartnerRetailerName : String?,
        val Latitude : String?,
        val Longitude : String?) : StaticData()
