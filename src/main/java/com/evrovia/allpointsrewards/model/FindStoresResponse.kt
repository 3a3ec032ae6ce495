package com.evrovia.allpointsrewards.model

/**
 * Stores may come back null rather than empty, so callers must handle both.
 */
data class FindStoresResponse(
    val Error: Error,
    val Stores: List<Store>?
)
