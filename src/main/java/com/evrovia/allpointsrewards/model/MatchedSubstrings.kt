/*
 * Marks a matched span by its start offset and its length, and either may be absent.
 */
package com.evrovia.allpointsrewards.model

data class MatchedSubstrings(
		val offset: Int?,
		val length: Int?)
