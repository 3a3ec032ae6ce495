/*
 * Wraps an optional message that defaults to null when omitted.
 */
package com.evrovia.allpointsrewards.error

data class ErrorBody(val message: String? = null)
