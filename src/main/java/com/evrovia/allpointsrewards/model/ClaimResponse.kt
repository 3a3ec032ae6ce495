/*
 * Carries a parsed claim result whose property names match the response keys; ErrorCode and
 * ErrorMessage fulfil OniErrorInterface, and every field is nullable.
 */
package com.evrovia.allpointsrewards.model

data class ClaimResponse(
        val BarcodeImageURL: String?,
        val ClaimedId: String?,
        val ClaimedInstructionText: String?,
        val CountdownInSeconds: Int?,
        val Description: String?,
        val Issued: String?,
        val Name: String?,
        val PLUText: String?,
        val ReturnCode: Int?,
        val Message: String?,
        override val ErrorCode: String?,
        override val ErrorMessage: String?,
        val BarcodeDetailText: String?,
        val PlaceId: Int?,
        val PlaceName: String?
): OniErrorInterface
