/*
 * Groups deal, retailer and login ids with a String favorite flag; only AppRetailerId is nullable.
 */
package com.evrovia.allpointsrewards.model

data class SetFavoriteBody(
    val DealId: String,
    val IsFavorite: String,
    val AppRetailerId: String?,
    val LoginId: String
)
