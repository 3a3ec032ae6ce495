/*
 * Wraps an error object and an optional list of receipts returned by the receipts endpoint.
 */
package com.evrovia.allpointsrewards.model

data class TransactionReceiptsResponse(
    val Error: Error,
    val TransactionReceipts: List<TransactionReceipts>?
)
