package com.evrovia.allpointsrewards.view

import io.reactivex.functions.Cancellable

/**
 * Adapts a Kotlin lambda to Cancellable and runs it each time cancel() is called.
 */
private class FunctionAction(private val action: () -> Unit) : Cancellable {
    override fun cancel() = action()
}
