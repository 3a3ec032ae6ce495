/*
 * Passes a TransactionResultsResponse through only when its error ID is exactly 0. A null error
 * makes the comparison false, so it fails with PaymentException holding a null message.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.TransactionResultsResponse
import io.reactivex.Single
import io.reactivex.functions.Function

internal object TransactionResultsMapper : Function<TransactionResultsResponse, Single<TransactionResultsResponse>> {

    fun checkTransactionResults(response: TransactionResultsResponse): Single<TransactionResultsResponse> {
        return if (response.error?.ID == 0) Single.just(response)
            else Single.error(PaymentException(response.error?.message))
    }

    override fun apply(response: TransactionResultsResponse): Single<TransactionResultsResponse> {
        return checkTransactionResults(response)
    }
}
