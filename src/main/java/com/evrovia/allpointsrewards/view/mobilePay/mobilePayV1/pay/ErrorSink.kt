/*
 * Receives RxJava errors and discards each one; a single shared instance, typed ErrorSink<Any>,
 * serves every caller.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import io.reactivex.functions.Consumer

private class ErrorSink<T> : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Errors are ignored.
    }

    companion object {
        val INSTANCE = ErrorSink<Any>()
    }
}
