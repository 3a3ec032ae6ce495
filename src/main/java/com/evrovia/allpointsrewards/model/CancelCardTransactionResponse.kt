/*
 * Reply to a card transaction cancellation, carrying only its Error.
 */
package com.evrovia.allpointsrewards.model

data class CancelCardTransactionResponse(
    val Error: Error
)
