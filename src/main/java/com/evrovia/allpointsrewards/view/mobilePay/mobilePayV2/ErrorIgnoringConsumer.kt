/*
 * Accepts any Throwable as an RxJava error consumer and drops it without action.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import io.reactivex.functions.Consumer

internal object ErrorIgnoringConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) = ignoreError(t)

    // Errors are ignored.
    private fun ignoreError(t: Throwable?) {
    }
}
