/*
 * Pairs a session ID with a token; TransactionResults sends a list of these as its queries.
 */
package com.evrovia.allpointsrewards.model

data class Transaction(
    val SessionID: String,
    val Token: String)
