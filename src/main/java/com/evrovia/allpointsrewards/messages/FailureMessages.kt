/*
 * Holds the claim failure text, readable statically from Java and settable only internally.
 */
package com.evrovia.allpointsrewards.messages

object FailureMessages {
    @JvmStatic var claimFailure = "Offer Claim Failure"
        private set
}
