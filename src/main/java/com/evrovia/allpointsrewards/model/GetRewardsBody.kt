/*
 * Pairs nullable string coordinates with a non-null ProgramRetailerId that callers must supply.
 */
package com.evrovia.allpointsrewards.model

data class GetRewardsBody (
        val Latitude : String?,
        val Longitude : String?,
        val ProgramRetailerId : String
        ) : StaticData()
