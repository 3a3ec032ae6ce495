/*
 * Reply to the store-radius check: a nullable within-radius flag plus the ErrorCode and
 * ErrorMessage that OniErrorInterface requires.
 */
package com.evrovia.allpointsrewards.model

data class IsDeviceWithinStoreRadiusResponse(
    val IsDeviceWithinStoreRadius: Boolean?,
    override val ErrorCode: String?,
    override val ErrorMessage: String?
) : OniErrorInterface
