package com.evrovia.allpointsrewards.model

/**
 * Deals is null, not empty, when the response carries no Deals key.
 */
class DealsResponse(override var ErrorCode: String? = null,
                    override var ErrorMessage: String? = null,
                    val Deals: List<DealDetailsResponse>? = null) : OniErrorInterface
