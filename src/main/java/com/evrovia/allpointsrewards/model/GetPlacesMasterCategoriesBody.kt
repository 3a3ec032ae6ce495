/*
 * Unlike its sibling bodies, holds coordinates as nullable Doubles rather than strings.
 */
package com.evrovia.allpointsrewards.model

data class GetPlacesMasterCategoriesBody (
        val Latitude: Double?,
        val Longitude: Double?): StaticData()
