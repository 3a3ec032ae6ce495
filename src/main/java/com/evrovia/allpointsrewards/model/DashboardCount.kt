package com.evrovia.allpointsrewards.model

/**
 * A plain class, not a data class, so equality is by reference.
 */
class DashboardCount(
    val Count: String?,
    val Text: String?,
    val Key: String?,
    val NavigationId: String?) {

}
