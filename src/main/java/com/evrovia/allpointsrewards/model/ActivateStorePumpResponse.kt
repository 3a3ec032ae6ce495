package com.evrovia.allpointsrewards.model

/**
 * Holds only Error; other response fields are dropped on parsing.
 */
data class ActivateStorePumpResponse(
    val Error: Error
)
