package com.evrovia.allpointsrewards.model

/**
 * Deals stays null when the server sends none, which is distinct from an empty list.
 */
data class DealsByCategoryResponse(
        override val ErrorCode: String? = null,
        override val ErrorMessage: String? = null,
        var Deals: List<DealDetailsResponse>? = null
) : OniErrorInterface
