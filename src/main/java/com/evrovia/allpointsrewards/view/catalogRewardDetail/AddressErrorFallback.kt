/*
 * Maps any address lookup error to an empty Option, so the claim flow continues without locality
 * details instead of failing.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.rx.option.Option
import io.reactivex.functions.Function

internal object AddressErrorFallback : Function<Throwable, Option<AddressData>> {

    override fun apply(throwable: Throwable) = emptyAddressResult(throwable)

    fun emptyAddressResult(throwable: Throwable) = Option.none<AddressData>()
}
