package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.FindStoresResponse
import com.evrovia.allpointsrewards.model.Store

internal object StoreListMapper : b.b.d.g<FindStoresResponse, b.b.w<List<Store>>> {

    fun toStoreList(response: FindStoresResponse): b.b.w<List<Store>> {
        // Any nonzero error ID fails with PaymentException. With ID 0, a null stores list yields
        // an empty list.
        return if (response.error.ID != 0) b.b.w.b(PaymentException(response.error.message))
            else b.b.w.b(response.stores ?: listOf())
    }

    override fun apply(response: FindStoresResponse): b.b.w<List<Store>> {
        return toStoreList(response)
    }
}
