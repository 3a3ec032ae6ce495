/*
 * Response model pairing the error fields with whether the device is inside the store radius.
 */
package com.evrovia.allpointsrewards.model

data class DealClaimability(
        override val ErrorCode: String? = null,
        override val ErrorMessage: String? = null,
        var IsDeviceWithinStoreRadius: Boolean? = false
) : OniErrorInterface
