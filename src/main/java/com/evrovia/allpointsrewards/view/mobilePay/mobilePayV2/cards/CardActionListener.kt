/*
 * Callback that receives a chosen StoreCard together with a PayTransactionType and a nullable
 * dataPump value.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import com.evrovia.allpointsrewards.model.PayTransactionType

interface CardActionListener {
    fun onStoreCardSelected(mobilePayStore: StoreCard, payTransactionType: PayTransactionType, dataPump: Int?)
}
