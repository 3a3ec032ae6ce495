/*
 * Turns an Option of the logged-in user key into a Single<Unit>: it succeeds only when a non-null
 * key is present, otherwise it fails with PaymentFlowException.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import io.reactivex.Single
import io.reactivex.functions.Function

internal object ResultToUnitMapper : Function<Option<LoggedInUserKey>, Single<Unit>> {

    fun toUnitResult(it: Option<LoggedInUserKey>): Single<Unit> {
        return if (it.getOrNull() != null) Single.just(Unit)
            else Single.error(PaymentFlowException())
    }

    override fun apply(t: Option<LoggedInUserKey>): Single<Unit> {
        return toUnitResult(t)
    }
}
