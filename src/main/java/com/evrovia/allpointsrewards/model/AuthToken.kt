/*
 * Credential payload with Email, PIN, MerchantID and a ReturnPseudoCardNumber flag.
 */
package com.evrovia.allpointsrewards.model

data class AuthToken(val Email: String,
                     val PIN: String,
                     val MerchantID: String,
                     val ReturnPseudoCardNumber: Boolean
)
