package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.FindStoresResponse
import com.evrovia.allpointsrewards.model.saveZiplineStores

internal object StoresSaveMapper : b.b.d.g<FindStoresResponse, b.b.w<FindStoresResponse>> {

    /**
     * If stores is null, or saveZiplineStores returns null, the response goes straight to b.b.w.b
     * unchanged.
     */
    fun saveStoresThen(response: FindStoresResponse): b.b.w<FindStoresResponse> =
        response.stores?.let {
            it.saveZiplineStores()?.a(response)
        } ?: b.b.w.b(response)

    override fun apply(response: FindStoresResponse): b.b.w<FindStoresResponse> =
        saveStoresThen(response)
}
