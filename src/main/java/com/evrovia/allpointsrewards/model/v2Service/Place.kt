package com.evrovia.allpointsrewards.model.v2Service

/**
 * A place of the places/nearby reply; only its id is read.
 */
data class Place(val id: Long)
