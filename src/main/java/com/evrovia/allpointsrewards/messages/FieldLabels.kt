/*
 * Labels for offer type, offer ID, user GUID and error text, each readable statically from Java
 * but settable only inside the object.
 */
package com.evrovia.allpointsrewards.messages

object FieldLabels {
        @JvmStatic var offerTypeLabel = "Offer Type"
                private set
        @JvmStatic var offerIdLabel = "Offer ID"
                private set
        @JvmStatic var userGuidLabel = "User GUID"
                private set
        @JvmStatic var errorTextLabel = "Error Text"
                private set
}
