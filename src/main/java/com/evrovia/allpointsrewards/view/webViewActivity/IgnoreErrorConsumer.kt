/*
 * Swallows every Throwable it receives, so an Rx subscription's error ends quietly.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    private fun ignoreError(throwable: Throwable) = Unit

    override fun accept(t: Throwable) = ignoreError(t)
}
