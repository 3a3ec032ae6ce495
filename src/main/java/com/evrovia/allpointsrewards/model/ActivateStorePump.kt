/*
 * Payload pairing a Token and MerchantID with the StorePump to activate.
 */
package com.evrovia.allpointsrewards.model

data class ActivateStorePump(val Token: String,
                         val Store: StorePump,
                         val MerchantID: String
)
