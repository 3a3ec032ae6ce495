/*
 * Request body that asks for the results of several session and token pairs in one call.
 */
package com.evrovia.allpointsrewards.model

data class TransactionResults(
    val Querys: List<Transaction>)
