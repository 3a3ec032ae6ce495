package com.evrovia.allpointsrewards.model.v1Service

/**
 * name is the key findRestrictions matches on.
 */
data class RestrictionSetting(
    val name: String?,
    var isRestricted: Boolean?
)
