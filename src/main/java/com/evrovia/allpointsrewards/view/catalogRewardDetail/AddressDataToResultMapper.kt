/*
 * Wraps a successful address lookup in a present Option, so that together with
 * AddressErrorFallback, which turns errors into an empty one, both outcomes share
 * Option<AddressData>.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.toSome
import io.reactivex.functions.Function

internal object AddressDataToResultMapper : Function<AddressData, Option<AddressData>> {

    override fun apply(address: AddressData): Option<AddressData> =
            address.toAddressResult()

    fun AddressData.toAddressResult(): Option<AddressData> = toSome()
}
