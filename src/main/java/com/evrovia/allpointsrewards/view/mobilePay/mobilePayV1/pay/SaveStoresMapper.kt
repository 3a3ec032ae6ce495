/*
 * Persists the stores from a store lookup through saveZiplineStores, then re-emits the unchanged
 * response paired with its location. When the response has no store list, the pair passes straight
 * through without saving.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.location.Location

import io.reactivex.Single
import io.reactivex.functions.Function

import com.evrovia.allpointsrewards.model.FindStoresResponse
import com.evrovia.allpointsrewards.model.saveZiplineStores

object SaveStoresMapper : Function<
    Pair<FindStoresResponse, Location>,
    Single<Pair<FindStoresResponse, Location>>
    > {
  override fun apply(pair: Pair<FindStoresResponse, Location>): Single<Pair<FindStoresResponse, Location>> {
    val (response, location) = pair
    return response.stores?.let { saveZiplineStores(it) }
      ?.andThen(Single.just(response to location))
      ?: Single.just(response to location)
  }
}
