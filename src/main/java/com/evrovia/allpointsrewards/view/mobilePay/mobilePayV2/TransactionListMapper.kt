/*
 * Converts each ZiplineInstance into a Transaction from its sessionId and token, keeping order and
 * size; an empty list maps to an empty list.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.Transaction
import com.evrovia.allpointsrewards.model.database.ZiplineInstance
import io.reactivex.functions.Function

internal object TransactionListMapper : Function<List<ZiplineInstance>, List<Transaction>> {

    fun toTransactions(list: List<ZiplineInstance>): List<Transaction> {
        return list.map { Transaction(it.sessionId, it.token) }
    }

    override fun apply(list: List<ZiplineInstance>): List<Transaction> {
        return toTransactions(list)
    }
}
