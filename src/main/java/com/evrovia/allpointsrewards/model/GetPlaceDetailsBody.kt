/*
 * Carries three nullable place identifiers with no defaults, extending StaticData.
 */
package com.evrovia.allpointsrewards.model

data class GetPlaceDetailsBody (
        val PlaceId : String?,
        val GooglePlaceId : String?,
        val GooglePlaceReferenceId : String?) : StaticData()
