/*
 * Request body that postCards sends as JSON to add a card.
 */
package com.evrovia.allpointsrewards.model

data class CardsPostBody(
    val cardNumber: String,
    val cardType: String?,
    val appRetailerId: String?
)
