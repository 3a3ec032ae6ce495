package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Store

/** Interface for a callback to be invoked after a [Store] has been selected for Mobile Pay.  */
interface PickStoreListener {
    /**
     * Invoked after a [Store] is picked from the user.
     *
     * @param store           The [Store] selected for mobile pay.
     * @param transactionType The type of [PayTransactionType] for this mobile pay transaction.
     * @param pumpNumber      The associated pump number for this mobile pay transaction.
     */
    fun onStorePicked(store: Store, transactionType: PayTransactionType, pumpNumber: Int?)
}
