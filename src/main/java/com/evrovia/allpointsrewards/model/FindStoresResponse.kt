/*
 * Wraps a store search reply in an error object and a nullable store list, which callers must
 * check before iterating.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class FindStoresResponse(
    @SerializedName("Error") val error: Error,
    @SerializedName("Stores") val stores: List<Store>?
)
