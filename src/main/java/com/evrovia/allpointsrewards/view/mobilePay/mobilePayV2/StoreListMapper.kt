/*
 * Checks a FindStoresResponse: any nonzero error ID fails with PaymentException carrying the error
 * message; ID 0 emits the stores, or an empty list when stores is null.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.FindStoresResponse
import com.evrovia.allpointsrewards.model.Store
import io.reactivex.Single
import io.reactivex.functions.Function

internal object StoreListMapper : Function<FindStoresResponse, Single<List<Store>>> {

    fun toStoreList(response: FindStoresResponse): Single<List<Store>> {
        return if (response.error.ID != 0) Single.error(PaymentException(response.error.message))
            else Single.just(response.stores ?: listOf())
    }

    override fun apply(response: FindStoresResponse): Single<List<Store>> {
        return toStoreList(response)
    }
}
