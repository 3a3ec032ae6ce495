package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.TransactionResultsResponse

internal object TransactionResultsMapper : b.b.d.g<TransactionResultsResponse, b.b.w<TransactionResultsResponse>> {

    fun checkTransactionResults(response: TransactionResultsResponse): b.b.w<TransactionResultsResponse> {
        // Succeeds only when error is present and its ID is 0. A null error fails with a
        // PaymentException whose message is null.
        return if (response.error?.ID == 0) b.b.w.b(response)
            else b.b.w.b(PaymentException(response.error?.message))
    }

    override fun apply(response: TransactionResultsResponse): b.b.w<TransactionResultsResponse> {
        return checkTransactionResults(response)
    }
}
