/*
 * Carries optional latitude and longitude strings, both defaulting to null, extending StaticData.
 */
package com.evrovia.allpointsrewards.model

data class GetFeaturedDealsBody (
        val Latitude : String? = null,
        val Longitude : String? = null) : StaticData()
