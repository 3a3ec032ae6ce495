/*
 * Finds, in the first result of an address lookup, the first address component whose types list
 * contains the given type; null data, null results or no match all give null.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import com.evrovia.allpointsrewards.model.AddressComponent
import com.evrovia.allpointsrewards.model.AddressData

internal class AddressComponentFinder(private val data: AddressData?)
    : (String) -> AddressComponent? {

    override fun invoke(component: String) =
            findAddressComponent(component)

    fun findAddressComponent(component: String): AddressComponent? {
        return data?.results
                ?.firstOrNull()
                ?.address_components
                ?.firstOrNull { it?.types?.contains(component) ?: false }
    }

}
