package com.evrovia.allpointsrewards.view

import io.reactivex.functions.Cancellable as e_2

/**
 * Adapts a Kotlin lambda to e_2 and runs it each time cancel() is called.
 */
private class FunctionAction(private val action: () -> Unit) : e_2 {
    override fun cancel() = action()
}
