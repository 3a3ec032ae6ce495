/*
 * String keys for claim fields; each is readable from outside, with a static getter for Java
 * callers, but can be assigned only inside this object.
 */
package com.evrovia.allpointsrewards.constants

object ClaimKeys {
        @JvmStatic var itemDescriptionKey = "item_description"
                private set
        @JvmStatic var claimTypeKey = "claim_type"
                private set
        @JvmStatic var catalogIdKey = "catalog_id"
                private set
        @JvmStatic var statusKey = "status"
                private set
}
