package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull

internal object ResultToUnitMapper : b.b.d.g<Option<LoggedInUserKey>, b.b.w<Unit>> {

    fun toUnitResult(it: Option<LoggedInUserKey>): b.b.w<Unit> {
        // When getOrNull returns null, the result carries PaymentFlowException. Any present key
        // maps to Unit.
        return if (it.getOrNull() != null) b.b.w.b(Unit)
            else b.b.w.b(PaymentFlowException())
    }

    override fun apply(t: Option<LoggedInUserKey>): b.b.w<Unit> {
        return toUnitResult(t)
    }
}
