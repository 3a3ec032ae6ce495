/*
 * Response model for deal queries: it carries the error code and message required by
 * OniErrorInterface, and the Deals JSON array as an optional list of DealDetailsResponse.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

class DealsResponse(override var ErrorCode: String? = null,
                    override var ErrorMessage: String? = null,
                    @SerializedName("Deals") val deals: List<DealDetailsResponse>? = null) : OniErrorInterface
