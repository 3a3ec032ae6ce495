package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import com.evrovia.allpointsrewards.view.logThrowable
import io.reactivex.functions.Consumer

/**
 * Logs every Throwable passed to accept and goes on.
 */
object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) = logThrowable(t)
}
