/*
 * Pairs a retailer token with an API token, both required non-null strings.
 */
package com.evrovia.allpointsrewards.model

data class Tokens (
    val retailerToken: String,
    val apiToken: String
)
