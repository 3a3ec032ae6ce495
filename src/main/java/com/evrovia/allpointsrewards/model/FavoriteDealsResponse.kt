package com.evrovia.allpointsrewards.model

/**
 * Deals is nullable. Error details come through the OniErrorInterface fields.
 */
data class FavoriteDealsResponse(
    val Deals: List<DealDetailsResponse>?,
    override val ErrorCode: String?,
    override val ErrorMessage: String?
) : OniErrorInterface
