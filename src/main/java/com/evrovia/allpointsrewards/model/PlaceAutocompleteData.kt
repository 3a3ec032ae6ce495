/*
 * Holds a status string and an optional list of autocomplete predictions.
 */
package com.evrovia.allpointsrewards.model

data class PlaceAutocompleteData(
		val status: String?,
		val predictions: List<Prediction>?)
