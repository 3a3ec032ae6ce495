/*
 * Holds a favourite-deals reply: a nullable Deals list, plus an error code and message through
 * OniErrorInterface.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class FavoriteDealsResponse(
    @SerializedName("Deals") val deals: List<DealDetailsResponse>?,
    override val ErrorCode: String?,
    override val ErrorMessage: String?
) : OniErrorInterface
