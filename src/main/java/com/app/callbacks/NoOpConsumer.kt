package com.app.callbacks

import io.reactivex.functions.Function

/** Ignores its input and always yields Unit. */
object NoOpConsumer : Function<Any?, Unit> {
    /**
     * apply delegates to accept, which ignores its input, so the result is always Unit.
     */
    override fun apply(t: Any) {
        accept(t)
    }

    fun accept(t: Any?) {}
}
