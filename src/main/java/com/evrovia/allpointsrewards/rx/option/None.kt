/*
 * Singleton empty Option; as an Option<Nothing>, it fits any Option<A> through covariance.
 */
package com.evrovia.allpointsrewards.rx.option

object None : Option<Nothing>() {
    override fun toString(): String { return "None" }
}
