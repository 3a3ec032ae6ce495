/*
 * Response model for the deals in a category: the error fields plus a Gson-mapped deal list that
 * is null when absent.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class DealsByCategoryResponse(
        override val ErrorCode: String? = null,
        override val ErrorMessage: String? = null,
        @SerializedName("Deals") var deals: List<DealDetailsResponse>? = null
) : OniErrorInterface
