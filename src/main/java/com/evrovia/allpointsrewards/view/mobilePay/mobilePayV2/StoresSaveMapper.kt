package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.FindStoresResponse
import com.evrovia.allpointsrewards.model.saveZiplineStores
import io.reactivex.Single
import io.reactivex.functions.Function

internal object StoresSaveMapper : Function<FindStoresResponse, Single<FindStoresResponse>> {

    /**
     * If stores is null, or saveZiplineStores returns null, the response goes straight to Single.just
     * unchanged.
     */
    fun saveStoresThen(response: FindStoresResponse): Single<FindStoresResponse> =
        response.stores?.let {
            saveZiplineStores(it).toSingleDefault(response)
        } ?: Single.just(response)

    override fun apply(response: FindStoresResponse): Single<FindStoresResponse> =
        saveStoresThen(response)
}
